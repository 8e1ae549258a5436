/*
 * Runs the screen where a user creates or resets a password after following a token link. On
 * resume, the token is verified with the server to get the email, the auth value and an optional
 * agreement. Password requirements are fetched only when the view model has no stored minimum
 * length. Each edit to the password field starts a server check, whose result colors the field and
 * stores a secure flag in the saved-state view model. Submitting needs that flag, a matching
 * confirmation and, when an agreement URL exists, the terms checkbox. The text watcher is attached
 * in onResume and removed in onPause, so checks only run while the fragment is resumed.
 */
package unnamed

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.seldeno.messenger.util.Analytics
import com.seldeno.messenger.util.JsonUtils
import com.seldeno.messenger.util.LogHelper
import com.amsconnectapp.messenger.R
import org.json.JSONObject

class CreatePasswordFragment : BaseFragment() {
    /**
     * Read from the arguments in onCreate. When it is null, fetchAccountInfo sends no request, so
     * email, auth and agreement stay null.
     */
    private var token: String? = null
    private var userId: String? = null
    private var emailButton: Button? = null

    private var titleView: TextView? = null
    private var reasonText: TextView? = null
    private var requirementText: TextView? = null
    private var passwordField: EditText? = null
    private var confirmPasswordField: EditText? = null

    private var email: String? = null
    /**
     * Filled from the verifyToken response and passed unchanged to setPasswordWithAgreement on
     * submit.
     */
    private var auth: String? = null
    private var resetPassword = false

    /**
     * The lookup goes through FragmentProvider and ViewModelStoreProvider, so the model lives in
     * this fragment's own ViewModelStore. Its values sit in a SavedStateHandle.
     */
    private val viewModel: PasswordViewModel by createViewModelLazy(
        PasswordViewModel::class,
        ViewModelStoreProvider(FragmentProvider(this)),
        null
    )

    private var passwordWatcher: TextWatcher? = null
    private var termsLayout: LinearLayout? = null
    private var termsCheckBox: CheckBox? = null
    private var validLinkLayout: LinearLayout? = null
    private var validLinkLayout2: LinearLayout? = null
    private var createPasswordButton: Button? = null
    private var goBackLoginButton: Button? = null
    private var helpLoginLayout: LinearLayout? = null
    /**
     * Set only when the token response has an "agreement" object. getAgreementUrl derives from it
     * whether the terms checkbox is shown and required.
     */
    private var agreement: JSONObject? = null
    private var institutionName: String? = null

    /**
     * Returns null unless the agreement exists and all three lookups give non-null values.
     * Example: iid "a1", document "tos", version "3" gives the base URL followed by
     * "legal/agreement/a1/tos/3".
     */
    fun getAgreementUrl(): String? {
        var url: String? = null
        if (agreement != null) {
            val agreementId = JsonUtils.optStringWithDefault(agreement!!, "iid", null)
            val agreementDocument = JsonUtils.optStringWithDefault(agreement!!, "document", null)
            val agreementVersion = JsonUtils.optStringWithDefault(agreement!!, "version", null)
            if (agreementId != null && agreementDocument != null && agreementVersion != null) {
                val path =
                    String.format("legal/agreement/%s/%s/%s", agreementId, agreementDocument, agreementVersion)
                url = AppStartup.getInstance().getBaseUrl() + path
            }
        }
        return url
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when the fragment was built without an arguments bundle, so
        // instances are expected to come from newInstance.
        requireArguments()
            .let { token = it.getString(ARG_TOKEN); userId = it.getString(ARG_USER_ID); resetPassword = it.getBoolean(ARG_RESET_PASSWORD) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, viewGroup: ViewGroup?, savedState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_new_login_create_password, viewGroup, false).apply {
        validLinkLayout = this.findViewById(R.id.layout_valid_link)
        validLinkLayout2 = this.findViewById(R.id.layout_valid_link_2)
        helpLoginLayout = this.findViewById(R.id.layout_help_login_button)
        termsLayout = this.findViewById(R.id.layout_tos)
        emailButton = this.findViewById<Button>(R.id.create_password_email).also { it.setOnClickListener { onEmailClicked() } }

        titleView = this.findViewById(R.id.tv_title)
        reasonText = this.findViewById(R.id.create_password_reason_text)
        requirementText = this.findViewById(R.id.create_password_requirement_text)

        // password fields
        passwordField = this.findViewById<EditText>(R.id.et_new_password).also {
            // Returning false leaves the action unconsumed, so the keyboard's default Done
            // handling still runs after submitPassword.
            it.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPassword()
                }

                false
            }
        }
        // Done on the confirmation field submits too, using the same checks as the button.
        confirmPasswordField = this.findViewById<EditText>(R.id.et_confirm_password).also {
            it.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPassword()
                }

                false
            }
        }
        termsCheckBox = this.findViewById(R.id.cb_terms_conditions)
        this.findViewById<TextView>(R.id.tv_terms_conditions).setOnClickListener { openAgreement() }

        // Only created here. It is added to passwordField in onResume, so text restored with the
        // view state does not start a server check.
        passwordWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validatePasswordOnServer()
            }
        }
        createPasswordButton = this.findViewById(R.id.btn_create_password)
        createPasswordButton!!.setOnClickListener { submitPassword() }
        this.findViewById<Button>(R.id.btn_need_help).setOnClickListener { onNeedHelpClick() }

        goBackLoginButton = this.findViewById(R.id.btn_go_back_login)
        goBackLoginButton!!.setOnClickListener { navigateBack() }

        // Runs only on first creation. It also writes false into the view model's secure flag,
        // while a restored state keeps its stored flag.
        if (savedState == null) {
            updatePasswordColor(false)
        }
        // Reset mode hides the terms and the reason text. fetchAccountInfo later changes terms
        // visibility only when not in reset mode, so it stays hidden here.
        if (resetPassword) {
            titleView?.text = getString(R.string.label_reset_password)
            createPasswordButton?.text = getString(R.string.label_change_password)
            termsLayout?.visibility = View.GONE
            reasonText?.visibility = View.GONE
        } else {
            titleView?.text = getString(R.string.label_create_password)
            createPasswordButton?.text = getString(R.string.label_create_password)
            termsLayout?.visibility = View.VISIBLE
            reasonText?.visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        super.onPause()

        LogHelper.logDebug(TAG, "onPause: %s", this)
        // Paired with the add in onResume. Between pause and resume, edits start no server checks.
        passwordField?.removeTextChangedListener(passwordWatcher)
    }

    override fun onResume() {
        super.onResume()
        LogHelper.logDebug(TAG, "onResume: %s", this)

        // A stored length of 0 means requirements were never applied, since applyRequirements
        // replaces 0 with 8. So the request runs once per saved state.
        if (viewModel.getMinPasswordLength() == 0) {
            showProgress()
            fetchRequirements()
        }

        // Unlike the requirements fetch, token verification runs on every resume.
        fetchAccountInfo()
        passwordField?.addTextChangedListener(passwordWatcher)
    }

    private fun onEmailClicked() {
        navigateBack()
    }

    private fun navigateBack() {
        returnToLogin()
    }

    private fun onNeedHelpClick() {
        Analytics.logEvent("Boot_Institutions_Help")
        showHelpScreen(email, "")
    }

    /**
     * Below the stored minimum, the field is only recolored and no request is sent. Before
     * requirements arrive the minimum is 0, so any text is checked on the server.
     */
    private fun validatePasswordOnServer() {
        setEdited(true)

        val newPassword = passwordField?.text.toString()
        if (newPassword.length < viewModel.getMinPasswordLength()) {
            return updatePasswordColor(false)
        }

        // Cleared before the request so that submitPassword rejects the password until a positive
        // answer arrives.
        viewModel.setPasswordSecure(false)
        ServerApi.forUser(userId).checkPassword(
            requireContext(), newPassword,
            object : ApiCallback {
                override fun onResponse(response: ServerApi.ApiResponse?, exception: Exception?) {
                    // Drops answers for text the user has since changed, so an older check cannot
                    // mark newer text as secure.
                    if (!isFragmentActive() || newPassword != passwordField?.text.toString()) return

                    if (response != null) {
                        // optBoolean gives false when "result" is missing, so an answer without
                        // that key counts as insecure.
                        updatePasswordColor(response.getJson().optBoolean("result"))
                    } else {
                        updatePasswordColor(false)
                    }
                }
            })
    }

    /**
     * Checks run in a fixed order: empty, not marked secure, confirmation mismatch, then unchecked
     * terms. The first failure shows its error and returns without a request.
     */
    private fun submitPassword() {
        val newPassword = passwordField?.text
        val confirmPassword = confirmPasswordField?.text
        if (newPassword == null || newPassword.isEmpty()) {
            return showError(R.string.boot_password_missing_error, true)
        }
        if (!viewModel.isPasswordSecure()) {
            return showError(R.string.boot_password_create_insecure_error, true)
        }
        if (newPassword.toString() != confirmPassword.toString()) {
            return showError(R.string.error_confirm_password, true)
        }
        // Terms are required only when an agreement URL can be built. termsCheckBox is
        // dereferenced with !!, so the view must exist here.
        if (getAgreementUrl() != null && !termsCheckBox!!.isChecked) {
            return showError(R.string.error_tos, true)
        }

        hideKeyboard()
        showProgress()
        // Sends the new password with the auth value and agreement from token verification, and
        // the reset flag.
        ServerApi.forUser(userId).setPasswordWithAgreement(
            requireContext(),
            newPassword.toString(), auth, agreement, resetPassword,
            object : ApiRequestCallback {
                override fun apiRequestSucceeded(result: Any?) {
                    hideProgress()
                    try {
                        // A JSONObject result must hold "user", or getJSONObject throws and the
                        // catch shows the generic failure. A missing email becomes "" before
                        // moving to email entry. Any other result is cast to String and shown as
                        // the error.
                        if (result is JSONObject) {
                            val user = result.getJSONObject("user")
                            var email = ""
                            if (user.has("email")) {
                                email = user.getString("email")
                            }
                            getNavigationHost().showEmailEntry(email, isResetPassword())
                        } else {
                            showErrorMessage(result as String, true)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        showErrorMessage(getString(R.string.create_password_failed), true)
                    }
                }

                override fun apiRequestFailed(ex: Exception?) {
                    hideProgress()
                    // A failure with no exception hides the progress and shows nothing.
                    if (ex == null) return
                    showErrorMessage(ex.message, true)
                }
            })
    }

    /**
     * A null text falls back to the default requirements, and a length of 0 becomes 8. After a
     * response, optString gives "" rather than null for a missing key, so the default text is used
     * only when there was no response.
     */
    private fun applyRequirements(requirements: String?, length: Int) {
        val effectiveRequirements =
            requirements ?: getString(R.string.create_password_default_requirements)
        val effectiveLength = if (length == 0) 8 else length
        requirementText?.text = effectiveRequirements
        viewModel.setMinPasswordLength(effectiveLength)
    }

    private fun fetchRequirements() {
        ServerApi.forUser(userId).checkPasswordStatus(requireContext(), object : ApiCallback {
            override fun onResponse(response: ServerApi.ApiResponse?, exception: Exception?) {
                // The progress is hidden before the activity check, so it is cleared even when the
                // result is dropped.
                hideProgress()
                if (!isFragmentActive()) return

                if (response != null) {
                    applyRequirements(
                        response.getJson().optString("requirements"),
                        response.getJson().optInt("min_length")
                    )
                } else {
                    // With no response, the default text and a minimum of 8 apply.
                    applyRequirements(null, 0)
                }
            }
        })
    }

    /**
     * The secure flag is stored whatever the field holds. An empty field is always gray, and
     * otherwise the color shows isSecure. The same color is used for the requirement text and the
     * password text.
     */
    private fun updatePasswordColor(isSecure: Boolean) {
        viewModel.setPasswordSecure(isSecure)

        val colorId =
            if (passwordField != null && passwordField!!.length() == 0) R.color.boot_light_gray else {
                if (isSecure) R.color.password_good else R.color.password_bad
            }

        val color = ContextCompat.getColor(requireContext(), colorId)
        requirementText?.setTextColor(color)
        passwordField?.setTextColor(color)
    }

    private fun openAgreement() {
        // open website
        val agreementUrl = getAgreementUrl()
        // Without an agreement, or with any of its three fields missing, an error shows instead of
        // opening a page.
        if (agreementUrl == null) {
            showError(R.string.webview_generic_error, true)
        } else {
            openUrl(agreementUrl)
        }
    }

    /**
     * A JSONObject result must hold "email" and "auth", or getString throws and the generic
     * failure shows. "profile.iname" and "agreement" are optional. Success shows the form, hides
     * the go-back button and right-aligns help. A String result hides the form, shows go-back,
     * left-aligns help and shows the string as an error.
     */
    private fun fetchAccountInfo() {
        if (token != null) {
            ServerApi.forUser(userId).verifyToken(
                requireContext(), token!!,
                object : ApiRequestCallback {
                    override fun apiRequestSucceeded(result: Any?) {
                        hideProgress()
                        try {
                            if (result is JSONObject) {
                                email = result.getString("email")
                                if (result.has("profile")) {
                                    val profile = result.getJSONObject("profile")
                                    if (profile.has("iname")) {
                                        institutionName = profile.getString("iname")
                                    }
                                }

                                auth = result.getString("auth")
                                if (result.has("agreement")) {
                                    agreement = result.getJSONObject("agreement")
                                }

                                // emailButton is dereferenced with !!, so the view from
                                // onCreateView must still exist when the answer arrives.
                                emailButton!!.text = email

                                validLinkLayout?.visibility = View.VISIBLE
                                validLinkLayout2?.visibility = View.VISIBLE
                                createPasswordButton?.visibility = View.VISIBLE
                                helpLoginLayout?.visibility = View.VISIBLE
                                goBackLoginButton?.visibility = View.GONE
                                val params = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                params.gravity = Gravity.RIGHT
                                helpLoginLayout?.layoutParams = params



                                // Runs after agreement is set, so getAgreementUrl reflects this
                                // response.
                                if (!isResetPassword()){
                                    if (getAgreementUrl() != null) {
                                        termsLayout?.visibility = View.VISIBLE
                                    } else {
                                        termsLayout?.visibility = View.GONE
                                    }
                                }
                            } else {
                                validLinkLayout?.visibility = View.GONE
                                validLinkLayout2?.visibility = View.GONE
                                createPasswordButton?.visibility = View.GONE
                                helpLoginLayout?.visibility = View.VISIBLE
                                goBackLoginButton?.visibility = View.VISIBLE
                                val params = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                params.gravity = Gravity.LEFT
                                helpLoginLayout?.layoutParams = params
                                showErrorMessage(result as String, true)
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            showErrorMessage(getString(R.string.create_password_failed), true)
                        }
                    }

                    override fun apiRequestFailed(ex: Exception?) {
                        hideProgress()
                        if (ex == null) return
                        showErrorMessage(ex.message, true)
                    }
                })
        }
    }

    /**
     * Both values live in the SavedStateHandle, so they are restored with saved state. Before
     * anything is stored, they read as 0 and false.
     */
    class PasswordViewModel(private val savedState: SavedStateHandle) : ViewModel() {
        fun getMinPasswordLength(): Int {
            return savedState.get<Int>("minPasswordLength") ?: 0
        }

        fun setMinPasswordLength(value: Int) {
            savedState["minPasswordLength"] = value
        }

        fun isPasswordSecure(): Boolean {
            return savedState.get<Boolean>("isPasswordSecure") ?: false
        }

        fun setPasswordSecure(value: Boolean) {
            savedState["isPasswordSecure"] = value
        }
    }

    fun isResetPassword(): Boolean {
        return resetPassword
    }

    /**
     * onCreate overwrites this field from the arguments, so a value set before onCreate is
     * replaced.
     */
    fun setResetPassword(resetPassword: Boolean) {
        this.resetPassword = resetPassword
    }

    companion object {
        private const val TAG = "NewLoginCreatePasswordFragment"
        private const val ARG_TOKEN = "ARG_TOKEN"
        private const val ARG_USER_ID = "ARG_USER_ID"
        private const val ARG_RESET_PASSWORD = "ARG_TEST_MODE"
        /**
         * Packs the token, user id and reset flag into the arguments bundle that onCreate reads
         * back.
         */
        fun newInstance(
            token: String,
            userId: String,
            resetPassword: Boolean
        ):
                CreatePasswordFragment {
            LogHelper.logDebug(TAG, "newInstance")

            val fragment =
                CreatePasswordFragment()
            val args = Bundle()
            args.putString(ARG_TOKEN, token)
            args.putString(ARG_USER_ID, userId)
            args.putBoolean(ARG_RESET_PASSWORD, resetPassword)
            fragment.arguments = args
            return fragment
        }
    }
}
