package info.pelrenor.hdwallpaper.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;

/**
 * The base of every screen: owns the billing processor and tells subclasses when the in-app
 * purchase state is known (inAppPurchaseStateLoaded) and when a product was bought
 * (productPurchased; a purchase the user cancelled reaches it too, so the subclass's own check
 * reports it). Both hooks do nothing unless overridden.
 */
public class BaseActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    // The Google Play licence key (base64 RSA public key) goes here.
    private static final String LICENSE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    /**
     * Null until onCreate runs, hence the null checks in onActivityResult and onDestroy.
     */
    protected BillingProcessor bp;
    protected boolean isInAppStateLoaded = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bp = new BillingProcessor(this, LICENSE_KEY, this);
    }

    /**
     * A toolbar without insets whose ivBack closes the screen.
     */
    protected void initBackToolbar(Toolbar toolbar) {
        // Padding and content insets are cleared so the custom toolbar layout spans its full
        // width; the toolbar must contain an ivBack view.
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    protected void inAppPurchaseStateLoaded() {
    }

    protected void productPurchased(String productId, TransactionDetails details) {
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        productPurchased(productId, details);
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Only a cancelled purchase is passed on, as a remove-ads result with null details; other
        // billing errors are dropped.
        if (errorCode == com.anjlab.android.iab.v3.Constants.BILLING_RESPONSE_RESULT_USER_CANCELED) {
            productPurchased(Constants.SKU_REMOVE_ADS, null);
        }
    }

    @Override
    public void onBillingInitialized() {
        // The flag and the ad switch are set before the hook runs, so an overriding subclass sees
        // them.
        isInAppStateLoaded = true;
        AppController.isRemovedAd = bp.isPurchased(Constants.SKU_REMOVE_ADS);
        inAppPurchaseStateLoaded();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results are consumed by bp; any other result goes to the normal handling.
        if (bp == null || !bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }
}
