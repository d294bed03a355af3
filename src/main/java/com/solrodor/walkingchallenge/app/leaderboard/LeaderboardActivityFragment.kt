/*
 * Builds the leaderboard list. onCreateView picks the group or the individual adapter from the
 * hosting LeaderboardActivity's flag and connects a swipe-to-refresh gesture to it. A refresh is
 * passed on only when the adapter implements Refreshable. The spinner is cleared at once rather
 * than when new data arrives.
 */
package com.solrodor.walkingchallenge.app.leaderboard

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.ListView

import com.solrodor.walkingchallenge.app.R

/**
 * Shows the individual or group leaderboard with pull to refresh.
 */
class LeaderboardActivityFragment : Fragment() {

    private lateinit var listView: ListView
    private var adapter: ListAdapter? = null

    private lateinit var swipeContainer: SwipeRefreshLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_leaderboard, container, false)

        listView = view.findViewById(R.id.contentList) as ListView

        // The cast requires the host to be a LeaderboardActivity; any other host throws
        // ClassCastException here.
        if ((activity as LeaderboardActivity).isGroupLeaderboard)
            adapter = GroupLeaderboardAdapter(context!!)
        else
            adapter = LeaderboardAdapter(context!!)
        listView.adapter = adapter

        swipeContainer = view.findViewById(R.id.swipeContainer) as SwipeRefreshLayout
        swipeContainer.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                Log.d(TAG, "Pull to refresh. Refreshing leaderboard")
                (adapter as? Refreshable)?.refresh()
                // Cleared right after refresh returns; a refresh that only starts a request leaves
                // the list updating later, with no spinner showing.
                swipeContainer.isRefreshing = false
            }
        })

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    companion object {

        private var TAG = LeaderboardActivityFragment::class.java.getSimpleName()
    }
}
