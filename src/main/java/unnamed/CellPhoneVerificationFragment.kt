/*
 * Runs a screen that lets the user confirm their cell phone with a six-character one-time code
 * sent by the server. The session is looked up in onCreate from the id that newInstance stores in
 * the arguments, and the profile it holds feeds every request and label. Tapping "verify now"
 * calls sendOtp, which on a reply swaps the phone layout for the code layout and starts a
 * 60-second countdown that keeps resend disabled. verifyOtp submits the typed code and shows
 * either the server's message in MessageDialogFragment, whose OK button returns to the main
 * screen, or an error. The timer is built in onCreate and cancelled in onDestroy.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.seldeno.messenger.util.Analytics
import com.seldeno.messenger.util.Assertions
import com.seldeno.messenger.util.LogHelper
import com.amsconnectapp.messenger.R
import org.json.JSONObject

/**
 * fragment for verifying cell phone
 */
class CellPhoneVerificationFragment : BaseFragment() {
    /**
     * Holds the typed code, which verifyOtp sends, the text watcher measures and resetOtpEntry
     * clears.
     */
    private var otpEditText: EditText? = null
    /**
     * Assigned in onCreate; setCountdownRunning catches the exception thrown by any use before
     * that assignment.
     */
    private lateinit var countDownTimer: CountDownTimer
    private var timeRemainingView: TextView? = null
    private var resendButton: Button? = null
    private var verifyCellPhoneLayout: LinearLayout? = null
    private var verifyOtpLayout: LinearLayout? = null
    /**
     * Stays null when the argument is missing, which is why every profile read goes through safe
     * calls.
     */
    private var dataStore: SessionManager? = null

    /**
     * show phone number layout
     */
    private fun showCellPhoneLayout() {
        verifyCellPhoneLayout?.visibility = View.VISIBLE
        verifyOtpLayout?.visibility = View.GONE
        setCountdownRunning(false)
    }

    private fun navigateBack() {
        getNavigationHost().goToMain()
    }

    /**
     * formats phone number for display
     */
    private fun formatPhoneNumber(cellPhoneNumber: String?): String {
        var phoneNumber = cellPhoneNumber
        if (phoneNumber != null) {
            // "+1" is removed only when it is at the very start.
            if (phoneNumber.startsWith("+1")) {
                phoneNumber = phoneNumber.removePrefix("+1")
            }
            phoneNumber = if (phoneNumber.length == 10) {
                applyCardMask(phoneNumber, "xxx-xxx-x###")
            } else {
                Regex("\\w(?=\\w{3})").replace(phoneNumber, "X")
            }
        } else {
            phoneNumber = ""
        }
        return phoneNumber
    }

    /**
     * Profile email and institution name may be null here and are passed on as they are.
     */
    private fun showHelp() {
        Analytics.logEvent("Boot_Institutions_Help")
        val currentEmail = dataStore?.profile?.emailAddress
        val institutionName = dataStore?.profile?.institutionName
        showHelpScreen(currentEmail, institutionName)
    }

    /**
     * pressing resend code
     */
    private fun resetOtpEntry() {
        otpEditText?.setText("")
        setCountdownRunning(true)
        resetErrorState(true)
        sendOtp()
    }

    /**
     * Cancelling first means true restarts the countdown from the full 60 seconds and false just
     * stops it.
     */
    private fun setCountdownRunning(shouldRun: Boolean) {
        try {
            countDownTimer.cancel()
            if (shouldRun) {
                countDownTimer.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * verify otp value with service
     */
    private fun verifyOtp() {
        try {
            val serverApi = ServerApi.forUser(dataStore?.profile?._id)
            serverApi.verifyOtp(requireContext(), otpEditText?.text.toString(), dataStore?.profile?.institutionID.toString(), object : ApiRequestCallback {
                override fun apiRequestSucceeded(response: Any?) {
                    hideProgress()
                    // Progress is hidden before this check so it is cleared even if the screen has
                    // gone, but no views are touched after it.
                    if (!isFragmentActive()) {
                        return
                    }

                    if (response is JSONObject) {
                        val status = response.getString("status")
                        if (status.equals("ok", ignoreCase = true)) {
                            val message = response.getString("message")
                            MessageDialogFragment.Factory.newInstance(message).show(parentFragmentManager, "dialog")
                        } else {
                            if (status.equals("error", ignoreCase = true)) {
                                val userMessage = response.getString("message")
                                showErrorMessage(userMessage, true)
                            } else {
                                val userMessage = getString( R.string.api_unknown_error_title)
                                showErrorMessage(userMessage, true)
                            }
                        }
                    }
                }

                override fun apiRequestFailed(e: Exception?) {
                    hideProgress()
                    if (e != null) {
                        val userMessage = e.message
                        showErrorMessage(userMessage, true)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun cancelVerification() {
        navigateBack()
    }

    /**
     * request a verification code for the cell phone number
     */
    private fun sendOtp() {
        val institutionId = dataStore?.profile?.institutionID
        if (institutionId != null) {
            showProgress()
            ServerApi.forUser(dataStore?.profile?._id).requestCellphoneOtp(requireContext(), institutionId, object : ApiRequestCallback {
                override fun apiRequestSucceeded(response: Any?) {
                    hideProgress()
                    if (!isFragmentActive()) {
                        return
                    }

                    if (response != null) {
                        try {
                            verifyCellPhoneLayout?.visibility = View.GONE
                            verifyOtpLayout?.visibility = View.VISIBLE
                            setCountdownRunning(true)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }

                override fun apiRequestFailed(e: Exception?) {
                    hideProgress()
                    if (e != null) {
                        val userMessage = e.message
                        showErrorMessage(userMessage, true)
                    }
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when no arguments were set, so the fragment has to be built
        // through newInstance.
        val dataStoreId = requireArguments().getString("ARG_DATA_STORE_ID")
        if (dataStoreId != null) {
            dataStore = SessionManager.get(dataStoreId)
        }

        try {
            // Ticks once a second for 60 seconds, with the remaining milliseconds turned into
            // whole seconds, e.g. 59999 becomes 59. Resend stays disabled on each tick, and
            // onFinish hides the label and enables resend again.
            countDownTimer = object : CountDownTimer(60000L, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    val seconds = millisUntilFinished / 1000
                    timeRemainingView?.visibility = View.VISIBLE
                    timeRemainingView?.text = getString(R.string.label_time_remaining, seconds.toString())
                    resendButton?.isEnabled = false
                }

                override fun onFinish() {
                    timeRemainingView?.visibility = View.GONE
                    resendButton?.isEnabled = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Assertions.assertNotNull(dataStore, "data store not set")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_cell_phone_verification, container, false)
        verifyCellPhoneLayout = view.findViewById(R.id.layout_verify_cell_phone)
        verifyOtpLayout = view.findViewById(R.id.layout_verify_otp)

        val verifyCellPhone = view.findViewById<TextView>(R.id.verify_cell_phone_info1)
        val verifyCellPhone2 = view.findViewById<TextView>(R.id.verify_cell_phone_info2)
        val buttonVerifyNow = view.findViewById<Button>(R.id.btn_verify_now)
        val buttonLater = view.findViewById<Button>(R.id.btn_later)
        val buttonVerifyNowOTP = view.findViewById<Button>(R.id.btn_verify_now_otp)
        val buttonLaterOTP = view.findViewById<Button>(R.id.btn_later_otp)

        buttonVerifyNow.setOnClickListener { sendOtp() }
        buttonLater.setOnClickListener { cancelVerification() }
        buttonVerifyNowOTP.setOnClickListener { verifyOtp() }
        buttonLaterOTP.setOnClickListener { cancelVerification() }
        view.findViewById<Button>(R.id.btn_need_help1).setOnClickListener { showHelp() }
        view.findViewById<Button>(R.id.btn_need_help2).setOnClickListener { showHelp() }

        resendButton = view.findViewById(R.id.btn_resend_otp)
        resendButton?.setOnClickListener { resetOtpEntry() }

        val verify_cell_phone_email = view.findViewById<Button>(R.id.verify_cell_phone_email)
        val enterOTPInfo = view.findViewById<TextView>(R.id.enter_otp_info)

        // When re-verification is enabled, the first line is hidden and the second line carries
        // the re-verify text; otherwise both lines get the first-time text.
        if (dataStore != null) {
            val profile = dataStore!!.profile
            if (profile?.isCellPhoneReVerifyEnabled!!) {
                verifyCellPhone.visibility = View.GONE
                verifyCellPhone2.text = getString(R.string.label_reverify_cell_phone_number_info)
            } else {
                verifyCellPhone.text = getString(R.string.label_verify_cell_phone_number_info_line1)
                verifyCellPhone2.text = getString(R.string.label_verify_cell_phone_number_info_line2)
            }
            verify_cell_phone_email.text = dataStore?.profile?.emailAddress
            // A null phone number passes null to the string format instead of a masked number.
            enterOTPInfo.text = getString(R.string.label_enter_otp_info, dataStore?.profile?.cellPhoneNumber?.let { formatPhoneNumber(it) })
        }
        // The email button leads back to the phone layout and stops the countdown.
        verify_cell_phone_email.setOnClickListener { showCellPhoneLayout() }

        otpEditText = view.findViewById(R.id.et_otp)
        // The Done key submits whatever is typed, even fewer than six characters; returning false
        // leaves the action unconsumed.
        otpEditText?.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                verifyOtp()
            }
            false
        }
        otpEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Every edit clears the error, and the verify button is enabled only when exactly six
            // characters are present.
            override fun afterTextChanged(s: Editable) {
                resetErrorState(true)
                buttonVerifyNowOTP.isEnabled = otpEditText?.text?.length == 6
            }
        })

        timeRemainingView = view.findViewById(R.id.tv_time_remaining)

        return view
    }

    /**
     * Stops the countdown so no further ticks update views once the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        setCountdownRunning(false)
    }


    //mask the phone number
    fun applyCardMask(number: String, mask: String) = with(StringBuilder()) {
        var i = 0
        for (m in mask) {
            if (m == '#') {
                append(number.get(i))
                i++
            } else {
                append(m)
                if(m == 'x') i++
            }
        }
        this.toString()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Shows a non-cancelable alert whose title is the message; OK dismisses it and then sends the
     * parent screen back to main.
     */
    class MessageDialogFragment : DialogFragment() {
        private fun navigateBackToParent() {
            val parent = activity
            val fm = parent?.supportFragmentManager
            // The parent must be in the activity's supportFragmentManager under this exact tag,
            // otherwise the cast throws.
            val fragment = fm?.findFragmentByTag("CellPhoneVerificationFragment")
            val cellPhoneVerificationFragment = fragment as CellPhoneVerificationFragment
            cellPhoneVerificationFragment.navigateBack()
        }

        companion object Factory {
            /**
             * The message is stored under "message" and read back in onCreateDialog.
             */
            fun newInstance(msg: String): MessageDialogFragment {
                val fragment = MessageDialogFragment()
                fragment.arguments = Bundle().apply { putString("message", msg) }
                return fragment
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle(requireArguments().getString("message")).setCancelable(false)
                    .setPositiveButton(R.string.ok, { dialog, which ->
                        dialog.dismiss()
                        navigateBackToParent()
                    })

            return builder.create()

        }
    }

    companion object {
        /**
         * Stores the session id that onCreate uses to look up the SessionManager.
         */
        fun newInstance(dataStoreId: String): CellPhoneVerificationFragment {
            LogHelper.logDebug("CellPhoneVerificationFragment", "newInstance")
            val fragment = CellPhoneVerificationFragment()
            val args = Bundle()
            args.putString("ARG_DATA_STORE_ID", dataStoreId)
            fragment.arguments = args
            return fragment
        }
    }
}
