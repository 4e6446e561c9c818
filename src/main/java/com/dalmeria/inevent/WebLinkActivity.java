/*
 * Shows a web page in a WebLinkFragment, taking the title and link from the intent or, after
 * recreation, from saved state. For an authenticated user on two specific hosts, the token is
 * appended to the link's query before the fragment is built. Back presses first leave video
 * fullscreen, then walk the web view history, and only then close the screen. File-chooser results
 * are handed to the pending upload callbacks.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.WebLinkFragment;
import com.dalmeria.inevent.helper.FileProviderHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.ActionPermission;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class WebLinkActivity extends ToolbarActivity implements ActionPermission {

    protected static final String TAG="NotificationsActivity";
    public static final String PREFS_NAME = "com.dalmeria.inevent";
    public Tracking tracking;
    public WebLinkFragment currentFragment = null;
    public Event currentEvent;
    public Person currentPerson;
    public GlobalContents globalContents;

    public String title, link;
    /**
     * Set only when a user is authenticated; when it is null the link is left unchanged.
     */
    private String tokenID;

    /**
     * Returned through getPermissionManager to satisfy ActionPermission.
     */
    private final PermissionsManager permissionsManager = new PermissionsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);

        // Preparação para o layout
        setContentView(R.layout.activity_with_fragment);
        globalContents = GlobalContents.getGlobalContents(this);

        currentEvent = globalContents.getCurrentEvent();
        currentPerson = globalContents.getAuthenticatedUser();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (currentPerson != null) {
            tokenID = currentPerson.getTokenID();
            if (currentEvent != null) {
                tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/link", currentPerson.getPersonID(), (new java.util.Date()).getTime()));
            }
        }

        // Recebendo parâmetros da intent ou de uma bundle anterior
        if (savedInstanceState != null) {
            // Defaults to empty strings when the keys are absent.
            title = savedInstanceState.getString("title", "");
            link = savedInstanceState.getString("link", "");
        } else {
            if (getIntent() == null) {
                finish();
                return;
            }
            title = getIntent().getStringExtra("title");
            link = getIntent().getStringExtra("link");
        }

        // Tentando adicionar o token ao link
        try {
            // A link that fails to parse keeps its original value and is still loaded.
            URI uri = new URI(link == null ? "" : link);
            // Only the two listed hosts receive the token, so links to other sites are passed on
            // without it.
            if (("inevent.us".equals(uri.getHost()) || "inevent.com".equals(uri.getHost())) && tokenID != null) {
                // The existing query is kept and the token is appended after an ampersand.
                // Example: a query of a=1 with token T gives a=1&tokenID=T, and with no query the
                // result is just tokenID=T.
                StringBuilder query = new StringBuilder(uri.getRawQuery() == null ? "" : uri.getRawQuery());
                if (query.length() > 0) query.append('&');
                query.append("tokenID=");
                query.append(URLEncoder.encode(tokenID, "UTF-8"));
                // Rebuilt from its parts so the scheme, authority, path and fragment stay as they
                // were and only the query changes.
                link = Uri.parse(link).buildUpon().encodedQuery(query.toString()).build().toString();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Iniciando o fragmento
        if (savedInstanceState == null){
            currentFragment = WebLinkFragment.setupInstanceWithTitleAndLink(title, link);


            // Inserindo fragmento no container principal da activity
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        } else {
            // After recreation the fragment manager has already re-added the fragment, so it is
            // only looked up here so onBackPressed can reach its web view.
            try {
                currentFragment = (WebLinkFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            } catch (Exception e) {
                // Ignora falha ao recuperar o fragmento
            }

        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the link as it stands, after any token was appended.
        outState.putString("title", title);
        outState.putString("link", link);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        // A non-null custom view container means the fragment's fullscreen client is in use.
        if((currentFragment != null) && (currentFragment.webChromeFullScreenClient.mCustomViewContainer != null)) {
            // Caso estiver em fullscreen do video
            if (currentFragment.webChromeFullScreenClient.mCustomView != null) {
                // An active custom view, such as fullscreen video, is closed first and the page
                // stays where it is.
                currentFragment.webChromeFullScreenClient.onHideCustomView();
            }else{
                if(currentFragment.webview.canGoBack()){
                    currentFragment.webview.goBack();
                } else{
                    // This path finishes the activity without the slide transition used below.
                    super.onBackPressed();
                }
            }
        }else{
            // Back moves through the page history before it leaves the screen.
            if((currentFragment != null) && (currentFragment.webview.canGoBack())){
                currentFragment.webview.goBack();
            }else {
                super.onBackPressed();
                GlobalContents.slideTransitionFinish(this);
            }
        }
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
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    public PermissionsManager getPermissionManager() {
        return this.permissionsManager;
    }

    @SuppressWarnings("null")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Seletor de arquivos para versões anteriores ao Lollipop
        if (requestCode == 12314) {

            // With no pending callback, no chooser is waiting, so the result is dropped.
            if (null == this.mUploadMessage) {
                return;
            }

            Uri result;

            if (data != null && resultCode == RESULT_OK) {
                result = data.getData();
            } else {
                result = null;
            }

            // The content Uri is turned into a file path through FileProviderHelper and parsed
            // again, so the callback receives a path-based Uri.
            if (result != null) {
                result = Uri.parse(FileProviderHelper.getPath(this, result));
            }
            mUploadMessage.onReceiveValue(result);
            // Cleared so that each callback receives exactly one result.
            mUploadMessage = null;

        }
        else {
            // Seletor de arquivos a partir do Lollipop
            try {
                if (requestCode == 24215 && this.mUploadMessageLollipop != null) {
                    Uri result;

                    if (data != null && resultCode == RESULT_OK) {
                        result = data.getData();
                    } else {
                        result = null;
                    }

                    // A cancelled or empty pick is reported as null, which tells the web view that
                    // no file was chosen.
                    if (result == null) {
                        mUploadMessageLollipop.onReceiveValue(null);
                    } else {
                        mUploadMessageLollipop.onReceiveValue(new Uri[]{result});
                    }

                    mUploadMessageLollipop = null;
                }
            } catch (IllegalStateException ignore) {
                ignore.printStackTrace();
                mUploadMessageLollipop = null;
            }
        }
    }
}
