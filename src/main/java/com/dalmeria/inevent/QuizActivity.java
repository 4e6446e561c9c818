/*
 * Hosts a QuizFragment for the current lecture and sends unauthenticated users to sign-in first. A
 * quizID extra, when present, is handed to the fragment as an argument. A screen view is tracked
 * once per fresh launch, and the tracked data is dispatched when the activity is destroyed.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.fragment.QuizFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.ArrayList;
import java.util.List;

public class QuizActivity extends ToolbarActivity {

    protected static final String TAG = "Quiz";
    public static final String PREFS_NAME = "com.dalmeria.inevent";
    public Tracking tracking;
    /**
     * Assigned only on a fresh start; after recreation the fragment manager restores the fragment
     * and this field stays null.
     */
    public Fragment currentFragment = null;

    public Event currentEvent = null;
    public List<Quiz> quizFlow = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);

        // Preparação para o layout
        setContentView(R.layout.activity_with_fragment);
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);

        Intent grandIntent = getIntent();
        // -1 marks a missing extra, in which case the fragment is created without arguments.
        int quizID = grandIntent.getIntExtra("quizID", -1);

        if(globalContents.getAuthenticatedUser() == null){
            // Caso o usuário não esteja autenticado vamos para a SignInActivity
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            // finish ends the activity, but tracking was already obtained above, so onDestroy can
            // still dispatch.
            finish();
        } else {
            // Pegando o evento e a palestra atuais
            currentEvent = globalContents.getCurrentEvent();
            Lecture currentLecture = globalContents.getCurrentLecture();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Runs only on a fresh start, because after a configuration change the fragment
            // manager re-adds the existing fragment, and adding another would stack two quizzes.
            if (savedInstanceState == null) {
                // Both the event id and the lecture id are needed, so tracking is skipped if
                // either is missing. It runs once per fresh launch, not again on rotation.
                if ((currentLecture != null) && (currentEvent != null)){
                    // Criando o tracking
                    tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/quiz", currentLecture.getActivityID(), (new java.util.Date()).getTime()));
                }

                // Inicializando o fragmento
                currentFragment = new QuizFragment();

                if (quizID != -1) {
                    Bundle args = new Bundle();
                    args.putInt("quizID", quizID);

                    currentFragment.setArguments(args);
                }

                // Inserindo fragmento no container principal da activity
                getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends the tracking data gathered while the screen was open.
        tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        // With no activity beneath it in the task, a plain back press would leave the app, so
        // EventActivity is started instead.
        if(isTaskRoot()){
            // Caso a activity seja a root da task, precisamos voltar para a EventActivity
            Intent back = new Intent(this, EventActivity.class);
            startActivity(back);
            finish();
        } else {
            super.onBackPressed();
        }

        // Applied in both branches.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default:
                // Any other item is reported as unhandled without calling super.
                handled = false;
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
