package de.symetix.mappecc.client.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.symetix.mappecc.client.android.R;
import de.symetix.mappecc.contract.UiProperty;

/**
 * Extends the LoginActivity with features for showing and hiding the layout
 * Public Area Access.
 */
public class LoginActivityWithPublicAreaLink extends LoginActivity {
    /**
     * On creating this activity the public area access in the layout will be
     * shown or hidden depending on application properties. If the
     * public area access layout is shown it consists of a button which starts
     * the public area. If an external uri for the public area (property
     * publicAreaHref) is not empty the public area is shown by starting an
     * external Browser. Otherwise the public area is shown in an internal
     * PublicAreaActivity.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the exact string "true" enables the link. A missing property, "TRUE" or "yes" leave
        // the layout with the visibility it was inflated with.
        if (publicAreaEnabled()) {
            LinearLayout publicAreaAccessLayout = (LinearLayout) findViewById(R.id.public_area_access_layout);
            publicAreaAccessLayout.setVisibility(View.VISIBLE);

            ImageButton publicAreaButton = (ImageButton) findViewById(R.id.public_area_button);

            final String publicUri = publicAreaHref();
            // The listener is chosen once per creation, so a changed href only takes effect when
            // the activity is created again. Null and empty both select the internal activity.
            View.OnClickListener startPublicAreaListener = publicUri == null
                    || publicUri.isEmpty() ? internalPublicAreaStarter()
                            : externallPublicAreaStarter(publicUri);

            publicAreaButton.setOnClickListener(startPublicAreaListener);
        }
    }

    /**
     * Checks if the public area should be enabled.
     */
    private boolean publicAreaEnabled() {
        // Comparing from the constant side keeps a null property value from throwing.
        return Boolean.TRUE.toString().equals(
                getConfigParams().getString(UiProperty.SHOW_PUBLIC_AREA));
    }

    /**
     * Gets the public area URL.
     */
    private String publicAreaHref() {
        return getConfigParams().getString(UiProperty.PUBLIC_AREA_HREF);
    }

    /**
     * Creates a new OnClickListener which starts an internal activity for
     * showing the public area.
     */
    private View.OnClickListener internalPublicAreaStarter() {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View source) {
                Intent intent = new Intent(getApplicationContext(),
                        PublicAreaActivity.class);
                startActivity(intent);
            }
        };
    }

    /**
     * Creates a new OnClickListener which starts an external activity for
     * showing the public area.
     */
    private View.OnClickListener externallPublicAreaStarter(final String publicUri) {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View source) {
                // The href is parsed without validation and handed to whichever app handles
                // ACTION_VIEW for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(publicUri)));
            }
        };
    }
}
