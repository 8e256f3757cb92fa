/*
 * Runs Android NFC reader mode for an Activity and hands each discovered chip to a
 * PassportAuthenticator. start keeps the Activity weakly, looks up its adapter and turns reader
 * mode on 250 ms later through a main-looper handler. stop turns reading off and drops the
 * Activity. Tags are ignored unless certificateModel and tagAccessSpec are set and
 * setEnabled(true) is in effect; subscriber is optional. setEnabled(false) cancels any running
 * authentication.
 */
package com.ixrerex.core.extraction.nfc.core

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.Tag
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.VibrationEffect
import android.os.Vibrator
import com.ixrerex.commons.log.Log
import com.ixrerex.core.extraction.nfc.core.communication.PassportAuthenticator
import com.ixrerex.core.extraction.nfc.core.communication.TagAccessSpec
import com.ixrerex.core.extraction.nfc.core.data.ReadResult
import com.ixrerex.core.extraction.nfc.core.models.CertificateModel
import com.ixrerex.core.model.SubscriberWithUpdate
import java.lang.ref.WeakReference

class DefaultNfcController : NfcControllerInterface, NfcAdapter.ReaderCallback, Handler.Callback {
    override var certificateModel: CertificateModel? = null
    override var tagAccessSpec: TagAccessSpec? = null
    /**
     * Checked on each tag. Tags that arrive after setEnabled(false) are dropped even if reader
     * mode has not yet been turned off.
     */
    private var isActive = false
    override var subscriber: SubscriberWithUpdate<ReadResult, ReadResult>? = null
    private var passportAuthenticator: PassportAuthenticator? = null

    /**
     * Held weakly so this controller does not keep the Activity from being garbage collected.
     */
    private var caller: WeakReference<Activity>? = null
    @Transient
    private var nfcAdapter: NfcAdapter? = null
    private var handler: Handler = Handler(Looper.getMainLooper(), this)

    override fun handleMessage(msg: Message): Boolean {
        // Reader-mode calls need a live Activity. A cleared or destroyed one turns the message
        // into a no-op that returns false.
        val activity: Activity? = caller?.get()?.takeIf { !it.isDestroyed }

        if (activity == null) return false

        // Adapter exceptions are logged and reported as false, so they never reach start, stop or
        // the handler loop.
        return try {
            when (msg.what) {
                ENABLE_NFC_DISPATCH -> nfcAdapter?.enableReaderMode(
                    activity,
                    this, Flags.FLAG,
                    null
                )
                DISABLE_NFC_DISPATCH -> nfcAdapter?.disableReaderMode(activity)
                else                 -> {}
            }
            true
        } catch (e: Exception) {
            Log.printStackTrace(e)
            false
        }
    }

    @Synchronized
    private fun initNfcAdapter() {
        nfcAdapter =
            ((caller?.get()?.getSystemService(Context.NFC_SERVICE)) as NfcManager?)?.defaultAdapter
    }

    override fun hasNfcFeature(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
    }

    @Synchronized
    override fun isNfcEnabled(context: Context): Boolean {
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        return nfcAdapter != null && nfcAdapter.isEnabled
    }

    override fun start(caller: Activity?) {
        // Reader mode is turned off on the previous Activity before caller is overwritten, because
        // after that it can no longer be reached. handleMessage is called directly here, so this
        // runs synchronously on the calling thread.
        if (this.caller?.get() != null) {
            val msg = Message.obtain(
                handler,
                DISABLE_NFC_DISPATCH
            )

            handleMessage(msg)
        }

        this.caller = WeakReference(caller)
        initNfcAdapter()
        setEnabled(true)
        // Enabling goes through the handler with a 250 ms delay, while the disable calls in start
        // and stop run at once.
        handler.sendEmptyMessageDelayed(
            ENABLE_NFC_DISPATCH,
            250
        )
    }

    override fun onTagDiscovered(tag: Tag) {
        val certificate = certificateModel
        val accessSpec = tagAccessSpec

        if (isActive && certificate != null && accessSpec != null) {
            // Short vibration on tag discovery
            try {
                val vibrator =
                    caller?.get()?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 100 ms at the default amplitude. Vibration errors are swallowed so they never
                    // block a read.
                    vibrator?.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(100)
                }
            } catch (ignored: Exception) {
            }

            // Only one authentication runs at a time. Tags found during a read are dropped, and a
            // finished authenticator is replaced.
            val pa = passportAuthenticator
            if (pa != null && pa.isRunning) {
                return
            }

            passportAuthenticator =
                PassportAuthenticator(certificate, PassportFactory(tag), accessSpec).also {
                    // The subscriber, if any, is attached before start is called on the new
                    // authenticator.
                    subscriber?.let(it::subscribe)
                    it.start()
                }
        }
    }

    override fun stop() {
        setEnabled(false)

        // The adapter is looked up again while caller is still set, because initNfcAdapter reads
        // it through that Activity, which is cleared below.
        initNfcAdapter()
        val msg = Message.obtain(
            handler,
            DISABLE_NFC_DISPATCH
        )
        handleMessage(msg)

        caller = null
    }

    override fun setEnabled(active: Boolean) {
        isActive = active

        if (!active) {
            // The cancelled authenticator stays referenced until the next accepted tag, which
            // replaces it once it no longer reports isRunning.
            passportAuthenticator?.let {
                subscriber?.let(it::unsubscribe)
                it.cancel()
            }
        }
    }

    object Flags {
        /**
         * Reader mode polls NFC-A, NFC-B, NFC-F and NFC-V tags.
         */
        const val FLAG = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V
    }

    companion object {
        /**
         * Message codes for handleMessage. Any other code is accepted as a no-op that returns
         * true.
         */
        private const val ENABLE_NFC_DISPATCH = 2
        private const val DISABLE_NFC_DISPATCH = 1
    }
}
