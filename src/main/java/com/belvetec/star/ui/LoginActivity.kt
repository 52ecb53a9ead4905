/*
 * Runs the sign-in screen: it restores remembered credentials, checks the form and posts the login
 * request after a one-second delay, then chains a user-info request once the login response
 * carries cookies. intent() finishes the sequence: success stores the user JSON, adds a
 * subscription and returns RESULT_OK, while failure clears the stored servers, subscriptions,
 * cookies and preferences. isLogin and the visibility of the root layout are shared state: login()
 * sets isLogin and hides the form, and endProcess() shows the form again and clears the flag.
 */
package com.belvetec.star.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.belvetec.star.API.Auth
import com.belvetec.star.API.User
import com.belvetec.star.R
import com.belvetec.star.dto.AngConfig
import com.belvetec.star.dto.UserData
import com.belvetec.star.util.AngConfigManager

import java.util.Collections
import java.util.concurrent.TimeUnit

import okhttp3.Cookie
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

import org.jetbrains.anko.startActivity
import org.json.JSONObject

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class LoginActivity : BaseActivity() {
    private val tag = "LoginActivity"
    private lateinit var codeEditText: EditText
    private lateinit var loginButton: Button

    private val auth: Auth by lazy { Auth(this) }
    private val user: User by lazy { User(this) }
    /**
     * Shared client whose cookie store is emptied when intent() handles a failed user-info result.
     */
    private val okhttpClient = AngConfigManager.okhttpclient
    val app = AngConfigManager.app

    lateinit var mUserNameAuto: AutoCompleteTextView//账户 自动变全
    lateinit var mPasswordEt: EditText
    lateinit var mRemPwdCb: CheckBox//密码记住
    lateinit var mPasswordSp: SharedPreferences//配置文件

    /**
     * Guards against a second submission while a login is in flight; endProcess() resets it, and
     * intent() resets it on success.
     */
    var isLogin: Boolean = false

    /**
     * The clear icon beside the account field is visible only while that field holds text, so an
     * empty field hides it after every edit.
     */
    private fun initTextWatcher() {
        val mTextWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                findViewById<ImageView>(R.id.ivClearAccount).visibility = View.VISIBLE
                if (findViewById<AutoCompleteTextView>(R.id.etAccount).text.isEmpty()) {
                    findViewById<ImageView>(R.id.ivClearAccount).visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        }
        findViewById<AutoCompleteTextView>(R.id.etAccount).addTextChangedListener(mTextWatcher)
    }


    /**
     * Asks the user to confirm before leaving; only the positive button finishes the activity, and
     * the negative button just closes the dialog.
     */
    private fun dialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(resources.getString(R.string.is_logout))
        builder.setTitle(resources.getString(R.string.logout_prompt))
        builder.setPositiveButton(resources.getString(R.string.logout_yes)) { di, _ ->
            di.dismiss()
            finish()
        }
        builder.setNegativeButton(resources.getString(R.string.logout_no)) { di, _ ->
            di.dismiss()
        }
        builder.create().show()
    }

    /**
     * The preferences file does two jobs: the reserved keys mRemPwdCb, mUserStr and mPwdStr keep
     * the remember flag and the last login, and every other key is a username that maps to its
     * saved password.
     */
    private fun savePassword() {

        mPasswordSp = getSharedPreferences("passwordFile", Context.MODE_PRIVATE)
        // The stored flag is applied before onCreate attaches the checkbox listener, so restoring
        // it does not write back to the preferences.
        mRemPwdCb.isChecked = mPasswordSp.getBoolean("mRemPwdCb", false)

        if (mRemPwdCb.isChecked) {
            mUserNameAuto.text.append(mPasswordSp.getString("mUserStr", ""))
            mPasswordEt.text.append(mPasswordSp.getString("mPwdStr", ""))
            findViewById<TextInputLayout>(R.id.tiLayoutPassword).setPasswordVisibilityToggleEnabled(true)
        }

        if (mUserNameAuto.text.toString() == "") {
            mUserNameAuto.requestFocus()
        }

        // With a threshold of 1, suggestions appear after the first typed character.
        mUserNameAuto.threshold = 1
        mPasswordEt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        mUserNameAuto.addTextChangedListener(object : TextWatcher {
            // Every edit replaces the password with the one saved under the exact text typed, or
            // with an empty string when no key matches, so a half-typed name clears the password.
            override fun afterTextChanged(s: Editable) {
                mPasswordEt.setText(mPasswordSp.getString(mUserNameAuto.text.toString(), ""))
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val strUserArrays = (mPasswordSp.all.keys - setOf("mRemPwdCb", "mUserStr", "mPwdStr")).toTypedArray()

                val arrayAdapter = ArrayAdapter<String>(this@LoginActivity, android.R.layout.simple_dropdown_item_1line, strUserArrays)
                mUserNameAuto.setAdapter(arrayAdapter)
            }
        })
        return
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_login)
        title = getString(R.string.title_login)
        // Requests the registration configuration as soon as the screen opens; regConf() stores
        // the parsed result.
        auth.get("https://api.example/app/regconf", 115)

        loginButton = findViewById(R.id.btnLogin)
        mUserNameAuto = findViewById(R.id.etAccount)
        mPasswordEt = findViewById(R.id.etPassword)
        codeEditText = findViewById(R.id.etCode)
        mRemPwdCb = findViewById(R.id.memoryPW);
        // Must run after the views are bound, because it reads and fills them, and before the
        // checkbox listener is attached.
        savePassword()
        initTextWatcher()

        mRemPwdCb.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                mPasswordSp.edit().putBoolean("mRemPwdCb", true).apply()
            } else {
                mPasswordSp.edit().putBoolean("mRemPwdCb", false).apply()
            }
        }

        findViewById<Button>(R.id.btnSignUp).setOnClickListener {
            startActivity<RegisterActivity>()
        }
        findViewById<ImageView>(R.id.ivClearAccount).setOnClickListener {
            mUserNameAuto.text.clear()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_login, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    fun cancel(v: View?) {
        finish()
    }


    /**
     * Created only the first time a failed user-info result asks it to refresh the config list.
     */
    private val adapter: LineRecyclerAdapter by lazy {
        LineRecyclerAdapter(LineActivity())
    }

    /**
     * A ret of 1 means success; any other value shows msg and removes the servers, subscriptions,
     * cookies and preferences, so nothing from a previous session stays.
     */
    fun intent(mUserData: UserData) {
        if (mUserData.ret == 1) {
            isLogin = false
            val json = Gson().toJson(mUserData)
            app.defaultDPreference.setPrefString("pref_user_info", json)
            val subItem = AngConfig.SubItemBean()
            subItem.remarks = "vpn"
            // The subscription URL comes from the v2ray field of the user data and is given the
            // fixed remark vpn.
            subItem.url = mUserData.v2ray
            AngConfigManager.addSubItem(subItem, -1)
            setResult(Activity.RESULT_OK, Intent())
            finish()
        } else {
            // endProcess posts to the UI thread, so this branch can be reached from any thread; it
            // also resets isLogin.
            endProcess(mUserData.msg)
            AngConfigManager.removeServer()
            AngConfigManager.removeSubItem()
            runOnUiThread { adapter.updateConfigList() }
            okhttpClient.cookiestore.removeAll()
            app.cleanDPreference()
            return

        }
    }

    /**
     * Posts an empty form, so the login cookies are the only session information this request
     * carries.
     */
    fun getUserData() {
        user.post("https://api.example/app/userinfo", FormBody.Builder().build(), 107)
    }

    /**
     * Takes a View so it can be bound as a click handler. It returns early with a toast if a login
     * is already running or if the account or password is empty; the code field may be empty.
     */
    fun login(v: View?) {
        if (isLogin) {
            Toast.makeText(this@LoginActivity, R.string.login_logging_in, Toast.LENGTH_SHORT).show()
            return
        }
        val email: String = mUserNameAuto.text.toString()
        val password: String = mPasswordEt.text.toString()
        val code: String = codeEditText.text.toString()
        // The memoryMe checkbox controls the server-side remember_me field, separate from
        // memoryPW, which controls local password storage.
        val rememberMe = findViewById<CheckBox>(R.id.memoryMe).isChecked
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this@LoginActivity, R.string.login_accound_toast, Toast.LENGTH_SHORT).show()
            return
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this@LoginActivity, R.string.login_pw_toast, Toast.LENGTH_SHORT).show()
            return
        }

        isLogin = true
        // Hides the whole form until endProcess() or a successful finish, so the user cannot edit
        // while waiting.
        findViewById<ConstraintLayout>(R.id.root).visibility = View.INVISIBLE

        // The request is sent one second later on the main thread, using the values captured above
        // rather than the fields' contents at send time.
        val interval = Observable.timer(1000, TimeUnit.MILLISECONDS)
        interval.observeOn(AndroidSchedulers.mainThread()).subscribe {
            run {
                val body = FormBody.Builder()
                        .add("email", email)
                        .add("passwd", password)
                        .add("code", code)
                if (rememberMe) {
                    body.add("remember_me", "week")
                }
                auth.post("https://api.example/app/login", body.build(), 100)
            }
        }
    }

    /**
     * A ret of 0 ends the attempt with the server message; any other value counts as accepted.
     */
    fun loginProcess(str: JSONObject, headers: Headers) {
        //JSONObject对象
        val ret = str.getInt("ret")
        val msg: String = str.get("msg").toString()
        if (ret == 0)
            endProcess(msg)
        else {
            val url: HttpUrl = "https://api.example/app/login".toHttpUrl()
            // Cookies are parsed against the login URL; List equality compares contents, so an
            // empty result matches EMPTY_LIST and the chain stops silently with the form still
            // hidden.
            val cookies = Cookie.parseAll(url, headers)
            if (cookies != Collections.EMPTY_LIST) {
                if (mRemPwdCb.isChecked) {
                    val userName = mUserNameAuto.text.toString()
                    val userPassword = mPasswordEt.text.toString()
                    // Saving under the username key is what lets the autocomplete in
                    // savePassword() fill this password later.
                    mPasswordSp.edit().putString(userName, userPassword).apply()
                    mPasswordSp.edit().putString("mUserStr", userName).apply()
                    mPasswordSp.edit().putString("mPwdStr", userPassword).apply()
                }
                getUserData()
            }
        }
    }


    fun regConf(conf: JSONObject) {
        // Stored as JSON under pref_reg_conf in the default preferences.
        val json = Gson().toJson(conf)
        app.defaultDPreference.setPrefString("pref_reg_conf", json)
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Every network failure is reported with the same fixed message.
     */
    fun onFailure() {
        endProcess("Network ERROR!!")
    }

    /**
     * Resets the form from any thread: it shows msg as a long toast, shows the root layout again
     * and clears isLogin, so a new attempt can start.
     */
    fun endProcess(msg: String) {
        runOnUiThread(object : Runnable {
            override fun run() {
                showToast(msg)
                findViewById<ConstraintLayout>(R.id.root).visibility = View.VISIBLE
                isLogin = false
            }
        })
    }
}
