/*
 * Builds the wine guide tab. onAttach keeps the host Activity and the app object; onCreateView
 * reuses the vino layout with a guide header, loads the varietal guide rows from the local
 * database and hands them to a VarietalAdapter in a vertical list.
 */
package com.talbetix.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbetix.android.database.DatabaseAdapter;
import com.talbetix.android.foryou.VarietalAdapter;

import java.util.ArrayList;

/**
 * Wine guide tab: the varietal guide entries in a list. A tap opens VarietalStyle for the entry.
 */
public class GuideFragment extends Fragment {

    private Activity activity;
    private TalbeTixApplication application;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host must be an Activity whose application is a TalbeTixApplication, or these casts
        // throw ClassCastException.
        activity = (Activity) context;
        application = (TalbeTixApplication) activity.getApplication();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        final View layout = inflater.inflate(R.layout.vino, container, false);

        TextView headerText = (TextView) layout.findViewById(R.id.fragment_hdr_question);
        headerText.setText(getString(R.string.guide));
        // The guide has no sub-question, so the subheader is removed from the layout.
        layout.findViewById(R.id.fragment_subhdr_question).setVisibility(View.GONE);

        ArrayList varietals = new DatabaseAdapter(activity).listVarietalGuide();

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new VarietalAdapter(application, activity, varietals));

        return layout;
    }
}
