/*
 * Value object for one candidate row in a vote list. The constructor takes every field at once and
 * only getters follow, so an instance never changes after creation. Ids, rank and sort keys are
 * ints, while all descriptive text, including the vote percentage, is held as strings exactly as
 * passed.
 */
package com.alvenor.awards.vote;

public class VoteColumn {
	private int miCandidateID = 0;
	private int miRank = 0;
	private int miSortType = 0;
	private int miSort = 0;

	private String msName = null;
	private String msTitle = null;
	private String msAge = null;
	private String msBodyInfo = null;
	private String msImgUrl = null;
	private String msAwardType = null;
	private String msSeasonType = null;
	private String msVotePercent = null;

	/**
	 * Parameters are positional and many share the String type, so callers must keep this exact
	 * order, for example title before name, or values land in the wrong field without any compile
	 * error.
	 */
	public VoteColumn(int candidateID, int sortType, String seasonType, String awardType, int rank, int sort, String title, String name, String age, String bodyInfo, String votePercent, String imgUrl) {
		miCandidateID = candidateID;
		miSortType = sortType;
		msSeasonType = seasonType;
		msAwardType = awardType;
		miRank = rank;
		miSort = sort;
	    msTitle = title;
	    msName = name;
	    msAge = age;
	    msBodyInfo = bodyInfo;
	    msVotePercent = votePercent;
	    msImgUrl = imgUrl;
	}

	public int getCandidateID() {
		return miCandidateID;
	}
	public int getRank() {
		return miRank;
	}
	public int getSortType() {
		return miSortType;
	}
	public int getSort() {
	    return miSort;
	}
	public String getSeasonType() {
		return msSeasonType;
	}
	public String getAwardType() {
		return msAwardType;
	}
	public String getVotePercent() {
		return msVotePercent;
	}
	public String getName() {
		return msName;
	}
	public String getTitle() {
		return msTitle;
	}
	public String getAge() {
		return msAge;
	}
	public String getBodyInfo() {
		return msBodyInfo;
	}
	public String getImgUrl() {
		return msImgUrl;
	}
}
