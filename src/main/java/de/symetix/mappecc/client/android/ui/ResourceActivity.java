/*
 * Downloads a resource described by the ActivitySpec in its starting intent and hands the stored
 * file to an installed viewer. onStart reads the spec from the intent. Once authentication is
 * verified, onRefresh sends a menu request for it with the user's credentials. The callback
 * receives the downloaded file name and guesses the MIME type from its extension. It then either
 * starts a matching viewer and shows a toast naming the download location, or shows a
 * non-cancelable dialog saying no viewer is installed. The activity finishes once the viewer
 * starts or the dialog is confirmed.
 */
package de.symetix.mappecc.client.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import de.symetix.mappecc.client.android.helper.ActivitySpec;
import de.symetix.mappecc.client.android.helper.ProtocolUtils;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.client.android.remote.TalkerTaskCallback;
import de.symetix.mappecc.client.android.remote.URIFactory;
import de.symetix.mappecc.contract.TextProperty;

import java.io.File;
import java.util.List;

/**
 * Activity for showing non-HTML resources such as PDF attachments by handing
 * the downloaded file to a matching viewer.
 */
public class ResourceActivity extends BaseActivity {

    /**
     * The logging tag of this class.
     */
    private static final String logTag = ResourceActivity.class
            .getSimpleName();

    /**
     * The activityspec of this activity.
     */
    private ActivitySpec activitySpec;

    /**
     * Creates urls for server calls.
     */
    private URIFactory uriFactory;

    /**
     * Translates server call errors into messages.
     */
    private ProtocolUtils protocolUtils;

    /**
     * Creates the activity.
     */
    public ResourceActivity() {
        // Both helpers are process-wide singletons, fetched once for each activity instance.
        this.uriFactory = URIFactory.instance();
        this.protocolUtils = ProtocolUtils.instance();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read from the current intent on every start; onRefresh builds its request from this
        // field.
        this.activitySpec = extractBundleActivitySpec(getIntent());

    }

    @Override
    protected void onRefresh() {
        super.onRefresh();

        try {

            if (this.verifyAuthenticated(true)) {

                HttpTalkerTask.Request request = this.uriFactory
                        .getMenuRequest(this.getConfigParams(),
                                this.activitySpec);
                this.startHttpCommunication(
                        new ResourceActivityCallback(this),
                        this.getCredentials(), request);
                showLoadingProgress();
            }
        } catch (Exception e) {
            Log.e(logTag, "Couldn't refresh.", e);
            showError(TextProperty.GENERIC_ERROR, true);
        }
    }

    /**
     * Refresh callback for the activity.
     */
    private class ResourceActivityCallback extends TalkerTaskCallback {

        private ResourceActivity context;

        /**
         * Constructor with arguments.
         */
        public ResourceActivityCallback(final ResourceActivity context) {
            this.context = context;
        }

        @Override
        public void onHttpResponse(final Object object) {
            // The response object is the name of the downloaded file; it is used both in the
            // notification text and as the file path for the viewer.
            String fileName = (String) object;

            String downloadNotification = getStringRes(TextProperty.DOWNLOAD_LOCATION_TEMPLATE)
                    + " " + fileName + ".";

            /*
             * Open the downloaded file with a matching viewer
             */
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mimeType = null;
            /*
             * Extracting file extension. So we can get mime type.
             */
            int lastFullStopIndex = fileName.lastIndexOf('.');
            // Takes the text after the last dot only when a dot exists and is not the last
            // character: "report.pdf" gives "pdf", while "report." and "report" leave mimeType
            // null.
            if (lastFullStopIndex >= 0
                    && lastFullStopIndex < fileName.length() - 1) {
                String fileExtension = fileName
                        .substring(lastFullStopIndex + 1);
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileExtension);
            }

            intent.setDataAndType(Uri.fromFile(new File(fileName)), mimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // setFlags replaces all flags, so the CLEAR_TOP flag already set is read back and
            // combined with SINGLE_TOP.
            intent.setFlags(intent.getFlags()
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Only activities that accept default-category intents are counted, which matches what
            // startActivity can launch for this implicit intent.
            List<ResolveInfo> resolveInfos = context.getPackageManager()
                    .queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);

            if (!resolveInfos.isEmpty()) {
                Toast downLoadNotificationToast = Toast.makeText(context,
                        downloadNotification, Toast.LENGTH_LONG);
                
                /*
                 * The generic notification shows, that every supported file was
                 * downloaded.
                 */
                downLoadNotificationToast.show();

                // This activity finishes right after handing off the file, so leaving the viewer
                // does not return to it.
                ResourceActivity.this.startActivity(intent);
                ResourceActivity.this.finish();
            } else {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        ResourceActivity.this.finish();
                    }
                };
                String noIntentHandlerMessage = getStringRes(TextProperty.NO_INTENT_HANDLER_INSTALLED);

                Log.i(logTag, noIntentHandlerMessage);

                // The dialog cannot be cancelled, so its OK button is the only way out, and that
                // button also finishes this activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        context);
                builder.setMessage(
                        noIntentHandlerMessage + " "
                                + downloadNotification)
                        .setCancelable(false)
                        .setPositiveButton(getStringRes(TextProperty.OK),
                                onClick);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        @Override
        public void onError(final int errortype, final Object jsonObject) {
            // Errors that arrive after the activity has started finishing are dropped, so no error
            // is shown on a closing window.
            if (!isFinishing()) {
                String messageStr = protocolUtils
                        .handleTalkerErrorAndGetMessage(getConfigParams(),
                                errortype, null);
                dismissProgress();
                ResourceActivity.this.showError(messageStr, true);
            }
        }

        /**
         * Declares the content type this callback accepts for the response.
         */
        @Override
        public String accepts() {
            return "application/pdf";
        }

        /**
         * Gets an i18n string resource via textproperty key.
         */
        private String getStringRes(final TextProperty key) {
            return context.getConfigParams().getString(key);
        }
    }
}
