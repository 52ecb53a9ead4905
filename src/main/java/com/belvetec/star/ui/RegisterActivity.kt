/*
 * Drives a sign-up screen that collects a name, an email, two password fields and optional invite
 * and email codes, then sends them as a form post through a lazily built Auth. regConf decides
 * once in onCreate which optional rows appear, using a stored JSON preference. A separate button
 * asks the server to email a verification code to the typed address. Only a reply whose ret is 1
 * clears stored cookies, returns RESULT_OK to the caller and closes the screen.
 */
package com.belvetec.star.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import com.belvetec.star.API.Auth
import com.belvetec.star.AngApplication
import com.belvetec.star.R
import com.belvetec.star.util.AngConfigManager

import okhttp3.FormBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * Server replies arrive through sendVerify, intent and onFailure. Their toasts go through
 * runOnUiThread, so these can be called from any thread.
 */
class RegisterActivity : BaseActivity() {

    private val TAG = "RegisterActivity"

    private lateinit var username: EditText
    private lateinit var email: EditText
    private lateinit var editTextPassword: EditText
    private lateinit var editTextRePassword: EditText
    private lateinit var code: EditText
    private lateinit var emailCode: EditText
    private lateinit var showPassword: CheckBox
    /**
     * Built on first use, so no Auth exists until a code request or a registration is sent.
     */
    private val auth by lazy { Auth(this) }
    /**
     * Read from AngConfigManager when the activity object is constructed, before onCreate runs.
     */
    val app: AngApplication = AngConfigManager.app

    private fun showToast(str: String) {
        Toast.makeText(this, str,
            Toast.LENGTH_LONG).show()
    }

    fun sendVerify(json:JSONObject){
        // get accepts any JSON type and the template prints it. A reply without msg throws
        // JSONException before any toast is shown.
        var msg = json.get("msg")
        runOnUiThread(Runnable { showToast("$msg") })
    }


    fun intent(json:JSONObject){
        val ret = json.getInt("ret")
        val msg = json.get("msg")
        runOnUiThread(Runnable { showToast("$msg") })
        // Any other ret only shows the message and leaves the form filled in, so the user can
        // correct it and submit again.
        if (ret==1){
            // Cookies are cleared from the shared client before returning, so requests made
            // afterwards carry none of the cookies stored so far.
            AngConfigManager.okhttpclient.cookiestore.removeAll()
            var intent = Intent()
            setResult(Activity.RESULT_OK,intent)
            finish()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        username = findViewById<EditText>(R.id.username)
        email = findViewById<EditText>(R.id.email)
        editTextPassword = findViewById<EditText>(R.id.password)
        editTextRePassword = findViewById<EditText>(R.id.repassword)

        code = findViewById<EditText>(R.id.code)
        emailCode = findViewById<EditText>(R.id.emailcode)
        showPassword = findViewById<CheckBox>(R.id.show_pw)
        // Both password fields switch together, so the confirmation field always shows the same
        // way as the first.
        showPassword.setOnCheckedChangeListener { _, isChecked -> //显示或者隐藏密码
            if (isChecked) {
                editTextPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                editTextRePassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                editTextPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                editTextRePassword.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }


        val verification_code = findViewById<Button>(R.id.getVerificationCode)
        verification_code.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Uri.encode escapes the typed address for the query string, so a plus sign is
                // sent as %2B rather than read as a space.
                auth.get("https://api.example/app/send?email=" + Uri.encode(email.text.toString()), 116)
            }
        })

        // Must run after code is looked up above, because invite mode clears it.
        regConf()


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_register, menu)
        return super.onCreateOptionsMenu(menu)
    }

    fun onFailure(){
        runOnUiThread(Runnable { showToast("Network ERROR!!") })
    }
    /**
     * Only defers to the superclass. This class adds no handling for the items of the menu
     * inflated above.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }


    fun regConf() {
        // A missing or malformed value makes JSONObject throw. The empty catch below then leaves
        // both optional rows as the layout sets them.
        val strJson: String = app.defaultDPreference.getPrefString("pref_reg_conf", "")
        try {
            val nameValuePairs: JSONObject = JSONObject(strJson).getJSONObject("nameValuePairs")
            // Both checks run inside one try. If enable_email_verify is absent, getBoolean throws
            // and register_mode is never examined.
            if (nameValuePairs.getBoolean("enable_email_verify"))
                findViewById<LinearLayout>(R.id.emailcodeLinearLayout).setVisibility(View.VISIBLE)
            if (nameValuePairs.getString("register_mode") == "invite") {
                findViewById<LinearLayout>(R.id.codeLinearLayout).setVisibility(View.VISIBLE)
                code.text.clear()
            }
        } catch (e: JSONException) {
        }
    }

    /**
     * The View parameter goes unused and gives this the signature of a layout click handler.
     * Hidden code fields are still sent, carrying whatever text they hold.
     */
    public fun register(v: View?) {
        val requestBody:FormBody =  FormBody.Builder()
            .add("name",username.text.toString())
            .add("email",email.text.toString())
            .add("passwd",editTextPassword.text.toString())
            .add("repasswd",editTextRePassword.text.toString())
            .add("wechat","")
            .add("imtype","1")
            .add("code",code.text.toString())
            .add("emailcode",emailCode.text.toString())
            .build()
        auth.post("https://api.example/app/register",requestBody,101)

    }
}
