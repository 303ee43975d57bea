/*
 * Shows a question and its answers from the local DatabaseAdapter. The question keyed by
 * currentQuestionId is queried, and its breadcrumb and text are HTML-decoded into the two headers.
 * For each returned row, the answers for that row's ID are listed in a two-column grid. Each row
 * installs a new adapter, so the grid ends up holding the last row's answers. onAttach creates
 * questionStore and must precede onCreateView; onStop closes the cursors.
 */
package com.talbetix.android;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbetix.android.database.DatabaseAdapter;
import com.talbetix.android.foryou.GridAdapter;
import com.talbetix.android.utils.WineSearchUtils;

import java.util.ArrayList;

public class QuestionFragment extends Fragment {

    private static TalbeTixApplication application;
    /**
     * Static, so shared by every instance; it starts at "0" and is the key passed to
     * queryQuestions.
     */
    private static String currentQuestionId = "0";

    private Activity activity;
    private static TextView headerText;
    private static TextView subHeaderText;

    private RecyclerView recyclerView;

    private Cursor cursor;
    private Cursor secondaryCursor;
    private DatabaseAdapter questionStore;

    /**
     * Installs a two-column GridLayoutManager while keeping the first visible item. The cast
     * expects a GridLayoutManager, the kind this method installs.
     */
    private void setupGridLayout(){
        // Save recyclerView current scroll position
        int scrollY = 0;
        if (recyclerView.getLayoutManager() != null) {
            scrollY = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }

        final GridLayoutManager layoutManager = new GridLayoutManager(this.getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);

        // Set recyclerView to previous scroll position
        recyclerView.scrollToPosition(scrollY);
    }
    public void onAttach(final Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        application = (TalbeTixApplication) activity.getApplication();

        // Created on each attach. onCreateView queries through it, so a view cannot be built
        // before attach.
        questionStore = new DatabaseAdapter(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View layout = inflater.inflate(R.layout.vino, container, false);

        headerText = (TextView)layout.findViewById(R.id.fragment_hdr_question);
        subHeaderText = (TextView)layout.findViewById(R.id.fragment_subhdr_question);

        cursor = questionStore.queryQuestions(currentQuestionId);
        if (cursor != null) {
            int idColumnIndex = cursor.getColumnIndex("ID");
            int qTextColumn = cursor.getColumnIndex("questionTxt");
            // getColumnIndex returns -1 for a column the query did not return.
            int breadCrumbColumn = cursor.getColumnIndex("breadCrumb");

            headerText.setText(WineSearchUtils.decodeHtml(cursor.getString(breadCrumbColumn), false));
            subHeaderText.setText(WineSearchUtils.decodeHtml(cursor.getString(qTextColumn), false));

            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    i++;

                    // query for answers
                    ArrayList answersList =  new DatabaseAdapter(activity).listAnswers(cursor.getString(idColumnIndex));

                    recyclerView = (RecyclerView)layout.findViewById(R.id.recyclerView);

                    GridAdapter gridAdapter = new GridAdapter(application, activity, answersList, null);
                    recyclerView.setAdapter(gridAdapter);
                    // Runs after each adapter swap, carrying the first visible position over to
                    // the new manager.
                    setupGridLayout();
                }
                while(cursor.moveToNext());
                cursor.close();
            }
        }

        return layout;
    }

    @Override
    public void onStop() {
        super.onStop();
        cursor.close();

        // secondaryCursor is only closed when it was set.
        if (secondaryCursor != null) {
            secondaryCursor.close();
        }
    }

}
