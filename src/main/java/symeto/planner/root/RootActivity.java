/*
 * Abstract base for the app's activities: each subclass supplies its layout, its menu and whether
 * it works for a project, and gets the shared menu, toast, dialog and ad handling. onCreate
 * inflates the layout, and the options menu comes from getMenuId with a consent item whose
 * visibility follows a static privacy flag. Dialogs get an argument Bundle holding the caller's
 * code, and onDialogOk and onDialogsCanceled are empty hooks that subclasses override. Ads load
 * only after the consent flow in loadAdsWithConsent allows it, and the two static flags carry that
 * consent state across every activity instance.
 */
package symeto.planner.root;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.dialogs.ConfirmFragment;
import symeto.planner.dialogs.PdfSelector;

public abstract class RootActivity extends AppCompatActivity {

    /**
     * Holds the Bundle from onCreate and is replaced by the one passed to onSaveInstanceState, so
     * it is the most recent saved state seen.
     */
    protected Bundle savedState;
    /**
     * Id of the menu resource inflated by the last onCreateOptionsMenu call, 0 when the subclass
     * has none.
     */
    private int _createdMenuId;
    /**
     * Stays null when getLayoutId returns 0, so subclasses must check it before use.
     */
    protected View activityFrame;

    private ConsentInformation consentInformation;
    /**
     * Per instance, so each activity calls loadAds through loadAdsOnRequire at most once, even
     * though that method can run twice in one consent flow.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Static and tri-state: null means no consent request has been made yet, or the last one
     * failed, and forces a new request on the next loadAdsWithConsent; false means a request is in
     * progress or ads are not allowed; true means ads may load.
     */
    private static AtomicBoolean canLoadAds;
    /**
     * Static, so a consent result gathered in one activity also drives the consent menu item in
     * all others.
     */
    private final static AtomicBoolean privacyOptionRequired = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Global.setResources(getResources());
        savedState = savedInstanceState;

        activityFrame = null;
        int layoutId = getLayoutId();
        // A layout id of 0 means the subclass draws no view of its own and nothing is set as
        // content.
        if(layoutId != 0) {
            activityFrame = View.inflate(this,layoutId,null);
            setContentView(activityFrame);
        }
        // Only on API 24 and above, and the policy is built with no detect or penalty options set.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Debug.trace("ActivityWithMenu StrictMode >=7.0 " );
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveState){
        super.onSaveInstanceState(saveState);
        savedState = saveState;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuId =getMenuId();
        if(menuId != 0) {
            getMenuInflater().inflate(menuId, menu);
        }
        _createdMenuId = menuId;
        // Returning false when there is no menu id tells the framework not to show a menu.
        return menuId !=0;
    }

    public static void updateItemVisibility(Menu menu,int id,boolean visible){
        MenuItem item = menu.findItem(id);
        if(item!=null) {
            item.setVisible(visible);
        }
    }


    public void invalidateMenu(){
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // The consent item shows only while privacy options are required; updatePrivacyOptions
        // invalidates the menu so this runs again after each consent result.
        updateItemVisibility(menu,R.id.item_consent,isPrivacyOptionsRequired());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dispatches on the item's numeric shortcut character, not its id, so menu resources must
        // set shortcut 'H' or 'I'. Every item, matched or not, is reported as handled.
        switch(item.getNumericShortcut()){
            case 'H':
                startHelpActivity(true);
                break;
            case 'I':
                showPrivacyForm();
                break;
        }
        return true;
    }

    protected void startHelpActivity( boolean isHelp){
        Intent helpIntent = new Intent(this, HelpActivity.class);
        helpIntent.putExtra("Is help", isHelp);
        // Project extras are added only when a project item is set, and the flag only when the
        // subclass says it works for a project.
        if (Global.getProjetItem() != null) {
            helpIntent.putExtra("Proj bundle", Global.getProjetBundle());
        }
        if(isForProject()){
            helpIntent.putExtra("is for project", true);
        }
        startActivity(helpIntent);
    }
    protected abstract boolean isForProject();

    protected abstract int getLayoutId();

    protected abstract int getMenuId();

    public void showToast(String mess) {
        Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
    }

    public void showToast(int strId) {
        showToast(getString(strId));
    }

    public void showRequestFailure( String errorMsg) {
        Debug.error("ShowRequestFailure " + errorMsg);
        showToast(R.string.request_failure);
    }

    protected void showConfirm(int strId, int code) {
        showConfirm(getString(strId), code);
    }


    /**
     * The dialog's arguments carry the caller's code under "Code" and the text under "Msg", and
     * the fragment is shown with the tag "confirm".
     */
    private void showConfirm(String message, int code){
        Bundle confirmBundle = getCodeArgs(code);
        confirmBundle.putString("Msg", message);
        ConfirmFragment confirmFrag = new ConfirmFragment();
        confirmFrag.setArguments(confirmBundle );
        confirmFrag.show(getSupportFragmentManager(), "confirm");


    }
    protected void showPdfSelector( int code, String msg, int selection){
        Bundle selBundle = getCodeArgs(code);
        selBundle.putString("Msg",msg);
        // The current selection goes under "Int data", next to the shared code and message keys.
        selBundle.putInt("Int data",selection);
        PdfSelector sel = new PdfSelector();
        sel.setArguments(selBundle);
        sel.show(getSupportFragmentManager(), "pdf");
    }

    /**
     * Shared start for every dialog argument Bundle, so each dialog carries the request code under
     * the same key.
     */
    private Bundle getCodeArgs(int code){
        Bundle codeArgs = new Bundle();
        codeArgs.putInt("Code", code);
        return codeArgs;
    }

    /**
     * Empty by default; subclasses override it to act on the code of the dialog that was
     * confirmed.
     */
    public void onDialogOk(int code, Object data) {
    }

    public void onDialogsCanceled(int code){
    }

    /**
     * AndroidX needs this registration before the activity reaches STARTED, so subclasses should
     * call it during construction or onCreate.
     */
    protected ActivityResultLauncher<Intent> createIntentLauncher( ActivityResultCallback<ActivityResult> callBack){
        return this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                callBack);
    }

    /**
     * The SDK is initialized on every call, and an ad is requested only if the current layout
     * contains the adView id.
     */
    private void loadAds(){
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(getApplicationContext());

        // Load an ad.
        AdView adView = findViewById(R.id.adView);
        if(adView!=null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * A fresh consent flow starts when called with isFromStart or after a failure (canLoadAds
     * null). Example: the first activity calls it with true, so canLoadAds becomes false and the
     * request is sent; a later activity calling it with false while canLoadAds is true loads ads
     * directly.
     */
    protected void loadAdsWithConsent(boolean isFromStart) {
        if(isFromStart || canLoadAds==null) {
            canLoadAds = new AtomicBoolean(false);
            // Set tag for underage of consent. Here, it's set to false.
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            consentInformation = UserMessagingPlatform.getConsentInformation(this);
            // The request runs asynchronously; the success callback may show the consent form
            // before deciding, and either error callback resets canLoadAds to null so the next
            // call retries.
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    () -> {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                this,
                                loadAndShowError -> {
                                    if (loadAndShowError != null) {
                                        // Consent gathering failed.
                                        canLoadAds = null;
                                        updatePrivacyOptions(false);
                                        Debug.warning(
                                                String.format(
                                                        "RootActivity loadAdsWithConsent success with error %s: %s",
                                                        loadAndShowError.getErrorCode(),
                                                        loadAndShowError.getMessage()));
                                    } else {
                                        Debug.trace("RootActivity loadAdsWithConsent appel loadAdsOnRequire sur réponse OK");
                                        // Consent has been gathered.
                                        loadAdsOnRequire();
                                        // The privacy item becomes visible only when the status is
                                        // REQUIRED.
                                        updatePrivacyOptions(
                                                consentInformation.getPrivacyOptionsRequirementStatus()
                                                        == ConsentInformation.PrivacyOptionsRequirementStatus
                                                        .REQUIRED);
                                    }
                                });
                    },
                    requestConsentError -> {
                        // Consent gathering failed.
                        canLoadAds = null;
                        updatePrivacyOptions(false);
                        Debug.warning(
                                String.format(
                                        "RootActivity loadAdsWithConsentConsent failed %s: %s",
                                        requestConsentError.getErrorCode(),
                                        requestConsentError.getMessage()));
                    });
            Debug.trace("RootActivity loadAdsWithConsent appel loadADsOnRequire sans attendre réponse");
            // Runs at once, without waiting for the callback, so consent already stored by the SDK
            // can let ads load immediately; the later callback repeats the check, and the
            // per-instance guard stops a second load.
            loadAdsOnRequire();
        } else if(canLoadAds.get()){
            Debug.trace("RootActivity loadAdsWithConsent pas mainStartCall et canLoadAds");
            loadAds();
        } else Debug.trace("RootActivity loadAdsWithConsent pas de load");
    }

    private void loadAdsOnRequire() {
        // canRequestAds reflects the consent status the SDK currently holds; if it is false,
        // canLoadAds keeps its value and nothing loads.
        if (consentInformation.canRequestAds()) {
            canLoadAds.set(true);
            if (isMobileAdsInitializeCalled.getAndSet(true)) {
                return;
            }
            loadAds();
        } else Debug.trace("RootActivity loadAdsOnRequire canRequest false");
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu read the new flag value.
     */
    private void updatePrivacyOptions(boolean visible){
        privacyOptionRequired.set(visible);
        invalidateOptionsMenu();
    }
    public boolean isPrivacyOptionsRequired(){
        return privacyOptionRequired.get();
    }

    private void showPrivacyForm(){
        // Reached from the 'I' menu item; a show or dismiss error is only logged, and the consent
        // state is not re-read here.
        UserMessagingPlatform.showPrivacyOptionsForm(
                this,
                showAndDismissError -> {
                    if (showAndDismissError != null) {
                        Debug.warning("RootActivity showPrivacyForm error "
                                +showAndDismissError.getMessage());
                    }else {
                        Debug.trace("RootActivity showPrivacyForm success");
                    }
                });
    }
}
