/*
 * Builds an about screen with a version label, three buttons that open license texts in a dialog,
 * and two handlers that load the privacy policy or terms from app assets into a web view. The
 * handlers take a View argument, as click handlers do. Each license handler reads its text from
 * string resources and passes it to showLicenceDialog. The document handlers use fields set in
 * onCreate, so they must run after it.
 */
package cz.selravex.apidi;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityOAplikaci extends AppCompatActivity {

    /**
     * These are assigned in onCreate. The document handlers hide all three buttons.
     */
    public Button licenceGnuplotButton, licenceTouchImageViewButton, licenceUsbSerialButton;
    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oaplikaci);

        // veze
        TextView textViewVerze = (TextView) findViewById(R.id.textView_verze);
        // The suffix "-kabel" is added when a_2.smsGranted is false.
        String sVerze = "Verze: 0.45" + (a_2.smsGranted ? "" : "-kabel" );
        // For example, when smsGranted is true the label reads "Verze: 0.45".
        textViewVerze.setText(sVerze);

        webView = (WebView) findViewById(R.id.webView_policy_conditions);

        licenceGnuplotButton = (Button) findViewById(R.id.button_licence_gnuplot);
        licenceTouchImageViewButton = (Button) findViewById(R.id.button_licence_touchimageview);
        licenceUsbSerialButton = (Button) findViewById(R.id.button_licence_usbserial);
    }

    // //////////////////////////////////////////////////////////////////////////
    // //////////////////// TLAČITKA

    public void zobrazeniLicenceGnuplot(View view) {
        showLicenceDialog(view, getResources().getString(R.string.text_licence_gnuplot));
    }

    public void zobrazeniLicenceTouchImageView(View view) {
        showLicenceDialog(view, getResources().getString(R.string.text_licence_touchimageview));
    }

    public void zobrazeniLicenceUsbSerialForAndroid(View view) {
        showLicenceDialog(view, getResources().getString(R.string.text_licence_usbserial));
    }


    public void zobrazeniPrivacyPolicy(View view) {
        // Cache and history are cleared before each load, so the view holds only the page just
        // loaded.
        webView.clearCache(true);
        webView.clearHistory();
        webView.loadUrl("file:///android_asset/app_privacy_policy.html");
        webView.setVisibility(View.VISIBLE);
        // The license buttons are hidden while a document is shown, and nothing in this class
        // shows them again.
        licenceGnuplotButton.setVisibility(View.INVISIBLE);
        licenceTouchImageViewButton.setVisibility(View.INVISIBLE);
        licenceUsbSerialButton.setVisibility(View.INVISIBLE);
    }

    public void zobrazeniTermsAndConditions(View view) {
        // This works the same as zobrazeniPrivacyPolicy, but with the terms file.
        webView.clearCache(true);
        webView.clearHistory();
        webView.loadUrl("file:///android_asset/app_terms_and_conditions.html");
        webView.setVisibility(View.VISIBLE);
        licenceGnuplotButton.setVisibility(View.INVISIBLE);
        licenceTouchImageViewButton.setVisibility(View.INVISIBLE);
        licenceUsbSerialButton.setVisibility(View.INVISIBLE);
    }

    public final void showLicenceDialog(View view, String message) {
        // The dialog is built on the clicked view's context. Its only button uses DismissListener,
        // whose click does nothing, so the button just closes the dialog.
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder =
                new androidx.appcompat.app.AlertDialog.Builder(view.getContext());
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.odpoved_pokracovat, new DismissListener());
        dialogBuilder.create().show();
    }
}
