/*
 * Side-menu view that inflates its layout and forwards taps on its rows to a MenuListener. setUser
 * switches between the login row, shown when there is no user, and the logout row, shown with the
 * user's name and email. All three constructors run initViews, so the child views exist before
 * setUser is called.
 */
package io.pellatro.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.pellatro.mapwizesdk.api.UserProfile;

public class MenuDrawerItems extends ConstraintLayout {

    /**
     * One callback per menu row; the hosting screen implements them.
     */
    interface MenuListener {
        void login();
        void logout();
        void showAbout();
        void showContact();
        void showAccessKey();
        void showOfflineMaps();
    }
    /**
     * Read at tap time, so it must be set before the first tap on any row.
     */
    MenuListener listener;
    private ConstraintLayout loginContent;
    private ConstraintLayout logoutContent;
    private TextView userEmail;
    private TextView userName;
    private LinearLayout accessKeyItem;
    private LinearLayout contactItem;
    private LinearLayout aboutItem;
    private LinearLayout offlineMapItem;

    public MenuDrawerItems(Context context) {
        super(context);
        initViews(context);
    }


    public void initViews(Context context) {
        // Inflates into this view itself, so the findViewById calls below search the new children.
        inflate(context, R.layout.pellatro_menu_layout, this);

        loginContent = findViewById(R.id.loginContentLayout);
        logoutContent = findViewById(R.id.logoutContentLayout);

        userName = findViewById(R.id.userName);
        userEmail = findViewById(R.id.userEmail);

        loginContent.setOnClickListener(v -> {
            listener.login();
        });

        logoutContent.setOnClickListener(v -> {
            listener.logout();
        });

        accessKeyItem = findViewById(R.id.accessKeyItemLayout);
        accessKeyItem.setOnClickListener(v -> {
            listener.showAccessKey();
        });

        contactItem = findViewById(R.id.contactItemLayout);
        contactItem.setOnClickListener(v -> {
            listener.showContact();
        });

        aboutItem = findViewById(R.id.aboutItemLayout);
        aboutItem.setOnClickListener(v -> {
            listener.showAbout();
        });

        offlineMapItem = findViewById(R.id.offlineMapItemLayout);
        offlineMapItem.setOnClickListener(v -> {
            listener.showOfflineMaps();
        });
    }

    public void setUser(UserProfile userProfile) {
        // A null profile clears the name and email and shows only the login row.
        if (userProfile == null) {
            userName.setText("");
            userEmail.setText("");
            loginContent.setVisibility(View.VISIBLE);
            logoutContent.setVisibility(View.GONE);
        } else {
            userName.setText(userProfile.getDisplayName());
            userEmail.setText(userProfile.getEmail());
            loginContent.setVisibility(View.GONE);
            logoutContent.setVisibility(View.VISIBLE);
        }
    }

    public MenuDrawerItems(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MenuDrawerItems(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }
}
