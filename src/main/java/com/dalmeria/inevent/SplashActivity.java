/*
 * Shows the splash image, posts background load requests on the default EventBus, and after 2.5
 * seconds replaces itself with MainActivity. Company tools and placeholders are always requested,
 * and the event list is requested only when no current event is cached.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;

import org.greenrobot.eventbus.EventBus;

public class SplashActivity extends Activity{

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);

        ImageView splash = (ImageView) findViewById(R.id.splash);
        ImageView icon = (ImageView) findViewById(R.id.icon);

        // Vamos trocar a icon pela imagem de splash
        splash.setImageResource(R.drawable.splash);
        icon.setVisibility(View.GONE);
        splash.setVisibility(View.VISIBLE);

        CompanyService.LoadToolEvent eventTool = new CompanyService.LoadToolEvent(this.getApplicationContext());
        // Posting only publishes the request and the subscriber does the loading. The application
        // context is passed so the work holds no reference to this short-lived activity.
        EventBus.getDefault().post(eventTool);

        CompanyService.LoadPlaceholderEvent eventPlaceholder = new CompanyService.LoadPlaceholderEvent(this.getApplicationContext(), Constants.COMPANY_ID);
        EventBus.getDefault().post(eventPlaceholder);

        // Events are fetched only when no current event is known. The user passed in may be null
        // here, and the remaining arguments are passed through as given.
        if(globalContents.getCurrentEvent() == null){
            EventService.LoadEventsEvent event = new EventService.LoadEventsEvent(globalContents.getAuthenticatedUser(),
                                                                                    null,
                                                                                        null,
                                                                                            null,
                                                                                                5,
                                                                                                   null);

            EventBus.getDefault().post(event);
        }

        // The Handler is created on the main thread, so the runnable runs there after 2500 ms,
        // whether or not the loads have finished.
        handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                /* Inicia a MainActivity e encerra a splash. */
                try {
                    Intent mainIntent = new Intent(SplashActivity.this,MainActivity.class);
                    SplashActivity.this.startActivity(mainIntent);
                } finally {
                    SplashActivity.this.finish();
                }
            }
        }, 2500);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
