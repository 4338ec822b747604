package com.alvenor.awards.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 당겨서 새로고침(SwipeRefreshLayout) 안에 세로 목록(RecyclerView)을 가진 Fragment.
 * 레이아웃의 &lt;fragment&gt; 로 넣고, 쓰는 쪽에서 getter 로 리스너와 adapter 를 단다.
 * 뷰는 onCreateView 에서 만들므로 setContentView 직후부터 getter 를 쓸 수 있다.
 */
public class BaseSwipeRefreshRecyclerFragment extends Fragment {

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private RecyclerView mRecyclerView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mSwipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext());
		mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mRecyclerView = new RecyclerView(inflater.getContext());
		mRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
		mSwipeRefreshLayout.addView(mRecyclerView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return mSwipeRefreshLayout;
	}

	/**
	 * SwipeRefreshLayout getter
	 */
	public SwipeRefreshLayout getSwipeRefreshLayout() {
		return mSwipeRefreshLayout;
	}

	/**
	 * RecyclerView getter
	 */
	public RecyclerView getRecyclerView() {
		return mRecyclerView;
	}
}
