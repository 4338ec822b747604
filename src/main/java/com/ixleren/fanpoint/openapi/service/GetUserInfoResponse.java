package com.ixleren.fanpoint.openapi.service;

import java.util.ArrayList;

import lombok.Data;

/** code 0 = account found (voteInfos lists what can be exchanged), 10200 = no Fanpoint account. */
@Data
public class GetUserInfoResponse {
    private int code;
    private String message;
    private String requestKey;
    private ArrayList<VoteInfo> voteInfos;
}
