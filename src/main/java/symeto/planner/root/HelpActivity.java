/*
 * Shows bundled HTML pages from the app assets in a WebView, with back and forward buttons whose
 * enabled state is refreshed every 500 ms while the activity is resumed. The "Is help" intent
 * extra, default true, picks the start page and how the back key ends the activity. The presence
 * of "is for project" answers isForProject for the base class. onCreate restores the WebView
 * history from saved state or loads the start page, and onSaveInstanceState stores that history.
 * Leaving the help pages with no history left asks for confirmation, and onDialogOk then finishes.
 */
package symeto.planner.root;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import symeto.planner.R;
import symeto.planner.common.Debug;

/**
 * Aide utilisateur sous forme html
 */

    public class HelpActivity extends ProjectRootActivity {

    private WebView _mWebView;
    private ImageButton _backward;
    private ImageButton _forward;
    /**
     * Non-null only between onResume and onPause. checkEnable reposts itself only while it is set,
     * so nulling it stops the refresh loop after the pending run.
     */
    private Handler _timer = null;
    /**
     * Set in onCreate from "Is help", true when the extra is absent. It selects the start page and
     * the back-key behaviour.
     */
    private boolean isHelp;

    @Override
    protected int getLayoutId() {
        return R.layout.help;
    }

    @Override
    protected int getMenuId() {
        return 0;
    }


    @Override
    protected boolean isForProject() {
        Intent intent = getIntent();
        // Only the presence of the extra counts, not its value.
        return intent.hasExtra("is for project");
    }


    /***
     * emplacement des pages -
     * la cible html est objective.html pour l'aide
     * sinon about_project_planning.html
     */
    private void up() {
        String target = isHelp ? "objective.html" : "about_project_planning.html";
        String url = "file:///android_asset/" + getString(R.string.help_folder) + "/" +  target;
        _mWebView.loadUrl(url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _mWebView = findViewById(R.id.webView1);
        _backward = findViewById(R.id.button_last);
        _backward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _mWebView.goBack();
            }
        });
        _forward = findViewById(R.id.button_forward);
        _forward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _mWebView.goForward();
            }
        });
        Intent intent = getIntent();
        isHelp = intent.getBooleanExtra("Is help",true);
        // Returning false keeps link targets loading inside this WebView, as the plain client
        // does below API N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            _mWebView.setWebViewClient(new WebViewClient() {
                                           @Override
                                           public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
                                               return false;
                                           }
                                       });
        } else
            _mWebView.setWebViewClient(new WebViewClient());
        // The dimension value is truncated to an int and used as the WebView text zoom percentage.
        int webTextZoom = (int) getResources().getDimension(R.dimen.px100);
        Debug.trace("HelpActivity onCreate text scale" , webTextZoom);
        _mWebView.getSettings().setTextZoom(webTextZoom);

        int headTextColor = getResources().getColor(R.color.HeaderTextColor);
        TextView textView = findViewById(R.id.version_title);
        textView.setTextColor(headTextColor);


        // Restoring the saved state brings back the page history, so back and forward keep working
        // after re-creation. Without saved state the start page is loaded.
        if (savedInstanceState != null)
            _mWebView.restoreState(savedInstanceState);
        else
            up();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new Handler on each resume restarts the refresh loop that onPause stopped.
        _timer = new Handler();
        checkEnable();
    }

    private void checkEnable() {
        _backward.setEnabled(_mWebView.canGoBack());
        _forward.setEnabled(_mWebView.canGoForward());

        // keep the back and forward buttons updated.
        if (_timer != null) {
            // Reschedules itself every 500 ms, so the buttons follow link navigation inside the
            // WebView.
            _timer.postDelayed(
                new Runnable() {
                    public void run() {
                        checkEnable();
                    }
                }, 500);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        _timer = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _mWebView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. With none left, the non-help page closes directly,
        // and the help page asks for confirmation with request code 101.
        if (_mWebView.canGoBack())
            _mWebView.goBack();
        else if (!isHelp)
                finish();
             else {
                    showConfirm(R.string.leave_help, 101);
             }
    }

    @Override
    public void onDialogOk(int request, Object data)
    {
        // Finishes for any request code; 101 is the only one this class sends.
        finish();
    }



}
