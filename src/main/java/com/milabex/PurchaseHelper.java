/*
 * Wraps an in-app billing helper in one shared instance that sets up the billing connection
 * lazily, on the first purchase or inventory query. Each public entry point takes the shared lock
 * and branches on the setup state. When the state is NULL, the requested action is wrapped in a
 * deferred Runnable that runs after a background SetupTask finishes. When it is INITIALIZING, the
 * caller waits up to three seconds for SetupFinishedListener to notify the lock, and when it is
 * READY the action runs at once. Purchase results pass through PurchaseFlowListener, which shows a
 * dialog and checks the payload before forwarding to the caller's listener.
 */
package com.milabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.belmenix.library.inappbase.IabException;
import com.belmenix.visualizer.R;

import java.util.List;

public class PurchaseHelper
{
    /**
     * Created in the constructor with the no-argument form, so it is bound to the looper of
     * whichever thread first calls getInstance; every result dialog is posted there.
     */
    Handler handler;
    private static PurchaseHelper instance;
    String publicKey;
    /**
     * Stays null until a SetupTask runs, and is reset to null by dispose(); every use checks for
     * null under the lock.
     */
    BillingHelper helper;
    /**
     * Moves NULL to INITIALIZING in SetupTask, then to READY or ERROR in SetupFinishedListener,
     * and back to NULL only through dispose(); it is read and written only while holding lock.
     */
    SetupState state = SetupState.NULL;
    
    /**
     * Guards helper and state, and is also the monitor on which callers wait for setup to finish
     * and SetupFinishedListener calls notifyAll.
     */
    static final Object lock = new Object();

    /**
     * pubKey is used only by the call that creates the instance; later calls return the existing
     * instance and ignore their argument.
     */
    public static PurchaseHelper getInstance(final String pubKey)
    {
        if (instance == null)
        {
            instance = new PurchaseHelper(pubKey);
        }

        return instance;
    }

    private PurchaseHelper(final String pubKey)
    {
        handler = new Handler();
        publicKey = pubKey;
    }

    /**
     * Wraps the caller's listener so a dialog is shown and the payload is checked before the
     * caller hears the outcome.
     */
    public void purchase(final Activity activity, final String sku, final PurchaseListener listener)
    {
        if (activity == null || sku == null || listener == null)
        {
            throw new IllegalArgumentException("Neither of arguments can be null!");
        }

        final PurchaseFlowListener listenerProxy = new PurchaseFlowListener(activity, listener);

        launchPurchaseFlow(activity, sku, listenerProxy);
    }

    public void queryInventory(final Context context, final InventoryListener listener,
            final List<String> additionalSkus)
    {
        Log.d("n7.PurchaseHelper", "Querying for premium upgrade. Stand by.");
        synchronized (lock)
        {
            // No setup attempted yet (or disposed): start one and run the query from the setup
            // callback instead of here.
            if (state == SetupState.NULL)
            {
                setup(context, new DeferredInventoryQuery(listener, additionalSkus));
            }
            else
            {
                if (state == SetupState.INITIALIZING)
                {
                    try
                    {
                        // wait releases lock, letting the setup callback take it, set the state
                        // and notify; after at most 3000 ms, or an interrupt, which is swallowed,
                        // the state is checked again.
                        lock.wait(3000);
                    }
                    catch (final InterruptedException ie)
                    {
                        // Nothing to do...
                    }

                    if (state == SetupState.READY)
                    {
                        //fall to next statement:
                    }
                    else
                        // Forget it...
                    {
                        listener.onQueryFinished(new BillingResult(3,
                                                        "Cannot connect to billing service (2)!"),
                                new Inventory());
                        return;
                    }
                }
                // Reached directly when READY, or after a wait that ended in READY; an ERROR state
                // from a failed setup falls to the else branch.
                if (state == SetupState.READY)
                {
                    Log.d("n7.PurchaseHelper", "Query for additional SKUs...");
                    queryInventoryAsync(listener, additionalSkus);
                }
                else
                {
                    listener.onQueryFinished(new BillingResult(3,
                                                    "Cannot connect to billing service (3)!"),
                            new Inventory());
                }
            }
        }
    }

    /**
     * Releases the helper and returns the state to NULL, so the next purchase or query starts a
     * fresh setup.
     */
    public void dispose()
    {
        synchronized (lock)
        {
            if (helper != null)
            {
                helper.dispose();
                helper = null;
                state = SetupState.NULL;
            }
        }
    }

    /**
     * Forwards an activity result to the helper and reports whether it handled it; returns false
     * when no helper exists.
     */
    public boolean handleActivityResult(final int requestCode, final int resultCode,
            final Intent data)
    {
        synchronized (lock)
        {
            if (helper != null
                    && helper.handleActivityResult(requestCode, resultCode, data))
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Poor and cumbersome way to validate purchase.
     */
    static boolean isPurchaseValid(final Purchase purchase)
    {
        // Throws NullPointerException if the purchase has no payload.
        final String payload = purchase.getPayload();

        // Accepts a payload only if it meets all four conditions: the prefix, the suffix, the
        // embedded digits and an exact length of 14 characters.
        return payload.startsWith("alakota") && payload.endsWith("ma!") && payload.contains("42")
                && payload.length() == 14;
    }

    private void launchPurchaseFlow(final Activity activity, final String sku,
            final PurchaseListener listener)
    {
        Log.d("n7.PurchaseHelper", "Launching purchase flow for premium upgrade. Stand by.");
        // Assembles the developer payload passed to launchPurchaseFlow; PurchaseFlowListener later
        // checks the returned payload with isPurchaseValid.
        String payload = "sa";
        payload += "alapsa";
        payload += "7429mb?";
        payload = payload.replace("b?", "a!");
        payload = payload.substring(2, payload.length());
        payload = payload.replace("psa", "kota");

        synchronized (lock)
        {
            if (state == SetupState.NULL)
            {
                setup(activity, new DeferredPurchase(activity, sku, listener, payload));
            }
            else
            {
                if (state == SetupState.INITIALIZING)
                {
                    try
                    {
                        lock.wait(3000);
                    }
                    catch (final InterruptedException ie)
                    {
                        // Nothing to do...
                    }

                    if (state == SetupState.READY)
                    {
                        //fall to next statement:
                    }
                    else
                        // Forget it...
                    {
                        listener.onPurchaseFinished(new BillingResult(
                                3, "Cannot connect to billing service (5)!"), null);
                        return;
                    }
                }
                // The helper null check also covers a dispose() that ran during the wait.
                if (state == SetupState.READY && helper != null)
                {
                    // The same request code is used in DeferredPurchase.
                    helper.launchPurchaseFlow(activity, sku, 1279846,
                            listener, payload);
                }
                else
                {
                    listener.onPurchaseFinished(new BillingResult(3,
                                                    "Cannot connect to billing service (6)!"),
                            null);
                }
            }
        }
    }

    /**
     * Only starts a thread; state stays NULL until SetupTask runs, so SetupTask checks the state
     * again under the lock.
     */
    private void setup(final Context context, final Runnable onSetup)
    {
        Log.d("n7.PurchaseHelper", "Creating IAB helper.");
        synchronized (lock)
        {
            if (state != SetupState.NULL)
            {
                Log.w("n7.PurchaseHelper", "Ignoring second setup");
            }
            else
            {
                new Thread(new SetupTask(context, onSetup), "Iab DoSetup Async").start();
            }
        }
    }

    private void queryInventoryAsync(final InventoryListener listener, final List<String> additionalSkus)
    {
        Log.d("n7.PurchaseHelper", "queryInventoryAsync...");

        synchronized (lock)
        {
            if (helper != null)
            {
                // The blocking query runs on its own thread because it takes the lock for its
                // whole duration.
                new Thread(new InventoryQueryTask(additionalSkus, listener), "IabQuery Thread").start();
            }
        }

    }

    /**
     * The dialog is built on the Handler's thread, so this may be called from the billing worker
     * threads.
     */
    private void showMessage(final Context context, final String oldMessage)
    {
        handler.post(new MessageDialogTask(context, oldMessage));
    }

    /**
     * Decorates a PurchaseListener: chooses a message from the result, shows it, and then forwards
     * the result unchanged to the wrapped listener.
     */
    class PurchaseFlowListener implements PurchaseListener
    {
        private final PurchaseListener listener;
        private final Activity activity;

        PurchaseFlowListener(final Activity act, final PurchaseListener aListener)
        {
            activity = act;
            listener = aListener;
        }

        @Override
        public void onPurchaseFinished(final BillingResult result, final Purchase purchase)
        {
            Log.d("n7.PurchaseHelper", "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure())
            {

                // The cancelled branch covers the codes that the log line reports as a user
                // cancel; codes with no case show the generic text plus the result's own message.
                switch (result.getResponse())
                {
                    case -1005:
                    case 1:
                    {
                        Log.d("TAG", "User cancelled the purchase... :/");
                        showMessage(activity, activity.getString(R.string.in_app_cancelled));
                        break;
                    }
                    case 3:
                    {
                        Log.w("TAG", "Billing unavailable!");
                        showMessage(activity, activity.getString(R.string.in_app_billing_unavailable));
                        break;
                    }
                    case 7:
                    {
                        showMessage(activity, activity.getString(R.string.in_app_already_have));
                        break;
                    }
                    case -1003:
                    {
                        showMessage(activity, activity.getString(R.string.in_app_verify_failed));
                        break;
                    }
                    case -1008:
                    case -1007:
                    case -1006:
                    case -1004:
                    case -1002:
                    case -1001:
                    case 6:
                    {
                        showMessage(activity, activity.getString(R.string.in_app_unknown_error));
                        break;
                    }
                    default:
                    {
                        Log.w("TAG", "Other In-App-Billing error occurred");
                        showMessage(activity, activity.getString(R.string.in_app_error_generic) + " : "
                                + result.getMessage());

                    }
                }
                // Failures are always forwarded after the message, with the original result and
                // purchase.
                listener.onPurchaseFinished(result, purchase);
            }
            else if (!isPurchaseValid(purchase))
            {
                // A successful result whose payload fails isPurchaseValid is still forwarded with
                // that unchanged result, after the verification-failed message and an error log.
                showMessage(activity, activity.getString(R.string.in_app_verify_failed));
                result.logError();
                listener.onPurchaseFinished(result, purchase);
            }
            else
            {
                Log.d("n7.PurchaseHelper", "Purchase successful. Congratulating user.");
                showMessage(activity, activity.getString(R.string.in_app_purchase_ok));
                if (listener != null)
                {
                    listener.onPurchaseFinished(result, purchase);
                }
            }
        }
    }

    /**
     * Runs from the setup callback on the setup thread and starts the query only if setup ended in
     * READY; otherwise it reports code 3 with an empty Inventory.
     */
    class DeferredInventoryQuery implements Runnable
    {
        private final InventoryListener listener;
        private final List<String> skus;

        DeferredInventoryQuery(final InventoryListener aListener, final List<String> additionalSkus)
        {
            listener = aListener;
            skus = additionalSkus;
        }

        @Override
        public void run()
        {
            BillingResult result;

            synchronized (lock)
            {
                if (state == SetupState.READY)
                {
                    queryInventoryAsync(listener, skus);
                }
                else
                    // State after setup is something else than READY. Cannot query at
                    // this moment. Ugly...
                {
                    result = new BillingResult(3,
                                    "Cannot connect to billing service (1)!");
                    listener.onQueryFinished(result, new Inventory());
                }
            }
        }
    }

    /**
     * Runs from the setup callback and launches the purchase only if setup succeeded and the
     * helper still exists; otherwise the listener gets a failure with a null purchase.
     */
    class DeferredPurchase implements Runnable
    {
        private final Activity activity;
        private final PurchaseListener listener;
        private final String sku;
        private final String payload;

        DeferredPurchase(final Activity act, final String SKU, final PurchaseListener aListener,
                final String plainPayload)
        {
            activity = act;
            sku = SKU;
            listener = aListener;
            payload = plainPayload;
        }

        @Override
        public void run()
        {
            synchronized (lock)
            {
                if (state == SetupState.READY && helper != null)
                {
                    helper.launchPurchaseFlow(activity, sku, 1279846,
                            listener, payload);
                }
                else
                // State after setup is something else than READY. Cannot query
                // at
                    // this moment. Ugly...
                {
                    listener.onPurchaseFinished(new BillingResult(
                            3,
                            "Cannot connect to billing service (4)!"), null);
                }
            }
        }
    }

    /**
     * Runs on the thread started by setup(); creates the helper and begins its asynchronous setup
     * while holding the lock.
     */
    class SetupTask implements Runnable
    {
        private final Context context;
        private final Runnable onSetup;

        SetupTask(final Context ctx, final Runnable onDone)
        {
            context = ctx;
            onSetup = onDone;
        }

        @Override
        public void run()
        {
            synchronized (lock)
            {
                // A second setup thread started before the first changed the state logs and
                // returns here; its onSetup runnable is not run.
                if (state != SetupState.NULL)
                {
                    Log.w("n7.PurchaseHelper", "Ignoring second setup");
                }
                else
                {
                    helper = new GoogleBillingHelper(context, publicKey);
                    Log.d("n7.PurchaseHelper", "Starting setup.");
                    // Set before startSetup so that callers arriving meanwhile wait on the lock
                    // instead of starting another setup.
                    state = SetupState.INITIALIZING;
                    helper.startSetup(new SetupFinishedListener(onSetup));
                }
            }

        }
    }

    /**
     * Receives the helper's setup outcome, records it in state, wakes every waiter, then runs the
     * deferred action.
     */
    class SetupFinishedListener implements SetupListener
    {
        private final Runnable onDone;

        SetupFinishedListener(final Runnable runnable)
        {
            onDone = runnable;
        }

        @Override
        public void onSetupFinished(final BillingResult result)
        {
            Log.d("n7.PurchaseHelper", "Setup finished.");

            synchronized (lock)
            {
                if (!result.isSuccess())
                {
                    // Oh noes, there was a problem.
                    Log.e("n7.PurchaseHelper", "Problem setting up in-app billing: " + result);
                    state = SetupState.ERROR;
                }
                else
                {
                    // Hooray, IAB is fully set up.
                    Log.d("n7.PurchaseHelper", "Setup successful.");
                    state = SetupState.READY;
                }
                // Wakes callers blocked in lock.wait in queryInventory or launchPurchaseFlow so
                // they re-read state.
                lock.notifyAll();
            }
            // Runs after the synchronized block is left, and the deferred actions take the lock
            // themselves to check the state.
            if (onDone != null)
            {
                onDone.run();
            }

        }
    }

    /**
     * Queries the helper on its own thread; the listener is called after the lock is released.
     */
    class InventoryQueryTask implements Runnable
    {
        private final List<String> skus;
        private final InventoryListener listener;

        InventoryQueryTask(final List<String> additionalSkus,
                final InventoryListener aListener)
        {
            skus = additionalSkus;
            listener = aListener;
        }

        @Override
        public void run()
        {
            // Stays as response 0 unless a branch below replaces it; inventory remains null on
            // each failure path.
            BillingResult result = new BillingResult(0,
                            "Inventory refresh successful.");
            Inventory inventory = null;
            
            synchronized (lock)
            {
                try
                {
                    if (helper != null && state == SetupState.READY)
                    {
                        // With a SKU list, queryInventory is asked for details of those SKUs too;
                        // without one it is called with false and null.
                        if (skus != null)
                        {
                            Log.d("n7.PurchaseHelper", "querying inventory of IabBasehelper for more skus...");
                            inventory = helper.queryInventory(true, skus);
                        }
                        else
                        {
                            inventory = helper.queryInventory(false, null);
                        }
                    }
                    else
                        // Cases before setup done or after dispose()
                    {
                        result = new BillingResult(6,
                                        "Cannot requet queryInventory right now!");
                    }
                }
                catch (final IabException ex)
                {
                    // The helper's own failure result is passed on to the listener.
                    result = ex.getResult();
                }
                catch (final IllegalStateException ex)
                {
                    result = new BillingResult(6,
                                    "Cannot requet queryInventory right now!");
                }
            }

            listener.onQueryFinished(result, inventory);
        }
    }

    /**
     * Shows a message in an AlertDialog whose single OK button has no listener, so pressing it
     * only closes the dialog.
     */
    class MessageDialogTask implements Runnable
    {
        private final Context context;
        private final String message;

        MessageDialogTask(final Context ctx, final String msg)
        {
            context = ctx;
            message = msg;
        }

        @Override
        public void run()
        {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage(message);
            dialogBuilder.setNeutralButton(android.R.string.ok, null);
            final AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

}
