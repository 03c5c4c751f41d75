/*
 * Shows the app's legal texts and a way forward to the next screen. On create it binds three text
 * links and, on Android 5.0 and later, tints the status bar light gray. The terms link opens a
 * dialog whose heading and scrolling body start on the privacy policy and switch between privacy
 * policy and terms and conditions as the two tabs inside it are tapped. The license link reads a
 * text asset into a second scrolling dialog, and the next link starts Main34Activity. Each handler
 * catches its own exceptions and reports them with a short toast, so a failure never escapes the
 * click.
 */
package com.lanroro.adda.messenger;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Holds no state beyond the three links; each dialog is built fresh inside its click handler and
 * is reachable only through the listeners attached to its views.
 */
public class Main23Activity extends AppCompatActivity {

    /**
     * Assigned in onCreate after setContentView, because findViewById can only find views once the
     * layout has been inflated.
     */
    TextView termsLink,licenseLink,nextLink;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main23);

        termsLink = (TextView) findViewById(R.id.tnc23);
        licenseLink = (TextView) findViewById(R.id.licen23);
        nextLink = (TextView) findViewById(R.id.textView15);

        // Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices keep their
        // default status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.LTGRAY);
        }

        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception while building or showing the dialog is caught below and reported
                // with a toast, so a failed dialog does not crash the activity.
                try{

                    // A new dialog is created on every tap, using the statusDialog style; its
                    // views are looked up on the dialog itself because they live in
                    // terms_condition, not in the activity layout.
                    final Dialog dialog = new Dialog(Main23Activity.this,R.style.statusDialog);
                    dialog.setContentView(R.layout.terms_condition);

                    ImageView backBtn = (ImageView) dialog.findViewById(R.id.tncback);
                    // pp and tnc act as the two tabs, t is the heading and tnct the body; they are
                    // final because the nested listeners below read them.
                    final TextView pp = (TextView) dialog.findViewById(R.id.tncpp);
                    final TextView tnc = (TextView) dialog.findViewById(R.id.tnctc);
                    final TextView t = (TextView) dialog.findViewById(R.id.tvhead);
                    final TextView tnct= (TextView) dialog.findViewById(R.id.tvintro);

                    // The dialog opens on the privacy policy, the same heading and body the pp tab
                    // sets, so the first view matches that tab.
                    t.setText("Privacy Policy");
                    tnct.setText("The SERVICE is provided by Adda Messenger at no cost and is intended for use as is.\n" +
                            "\n" +
                            "The page is used to inform visitors regarding this application policies with the collection, use and disclosure of personal information is anyone decided to use this service.\n" +
                            "\n" +
                            "If you choose to use this service, the you agree to the collection and use of information in relation to this policy. The personal information that Adda Messenger collects is used for providing and improving the service. Adda Messenger will not share this information with anyone except as described in the Privacy Policy.\n" +
                            "\n" +
                            "Information Collection and Use\n" +
                            "\n" +
                            "The information that Adda Messenger requests will be retained on our server. This application does use third party services that my collect information used to indentify you. You are being informed that whenever you use this service, in a case of an error in the application Adda Messenger collects data and information on our server to improve this service.\n" +
                            "\n" +
                            "Security\n" +
                            "\n" +
                            "Adda Messenger respects your trust in providing us your personal information, thus we are striving to use commercially acceptable means of protecting it. But remember that no method of transmission over the internet or method of electronically storage is 100% secure and reliable and Adda Messenger cannot guarantee its absolute security.\n" +
                            "\n" +
                            "Children's Privacy\n" +
                            "\n" +
                            "These service do not address anyone under the age of 13. Adda Messenger doesn't knowingly collect personally  identifiable information from children under age of 13. In the case Adda Messenger discovers that a child under age of 13 has provided me with personal information, Adda Messenger immediately delete this from our server.\n" +
                            "\n" +
                            "Contact Us\n" +
                            "\n" +
                            "If you have any questions or suggestions about our Privary Policy, do not hesitate to contact Adda Messenger. ");

                    // The body is far taller than the dialog; ScrollingMovementMethod lets the
                    // TextView scroll its own text without a surrounding ScrollView.
                    tnct.setMovementMethod(new ScrollingMovementMethod());

                    // Dismissing drops this dialog; the next tap on the terms link builds a new
                    // one, which again starts on the privacy policy.
                    backBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // Tapping this tab brings the privacy policy back after the terms have been
                    // shown, writing the same heading and body that were set when the dialog
                    // opened.
                    pp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                t.setText("Privacy Policy");
                                tnct.setText("The SERVICE is provided by Adda Messenger at no cost and is intended for use as is.\n" +
                                        "\n" +
                                        "The page is used to inform visitors regarding this application policies with the collection, use and disclosure of personal information is anyone decided to use this service.\n" +
                                        "\n" +
                                        "If you choose to use this service, the you agree to the collection and use of information in relation to this policy. The personal information that Adda Messenger collects is used for providing and improving the service. Adda Messenger will not share this information with anyone except as described in the Privacy Policy.\n" +
                                        "\n" +
                                        "Information Collection and Use\n" +
                                        "\n" +
                                        "The information that Adda Messenger requests will be retained on our server. This application does use third party services that my collect information used to indentify you. You are being informed that whenever you use this service, in a case of an error in the application Adda Messenger collects data and information on our server to improve this service.\n" +
                                        "\n" +
                                        "Security\n" +
                                        "\n" +
                                        "Adda Messenger respects your trust in providing us your personal information, thus we are striving to use commercially acceptable means of protecting it. But remember that no method of transmission over the internet or method of electronically storage is 100% secure and reliable and Adda Messenger cannot guarantee its absolute security.\n" +
                                        "\n" +
                                        "Children's Privacy\n" +
                                        "\n" +
                                        "These service do not address anyone under the age of 13. Adda Messenger doesn't knowingly collect personally  identifiable information from children under age of 13. In the case Adda Messenger discovers that a child under age of 13 has provided me with personal information, Adda Messenger immediately delete this from our server.\n" +
                                        "\n" +
                                        "Contact Us\n" +
                                        "\n" +
                                        "If you have any questions or suggestions about our Privary Policy, do not hesitate to contact Adda Messenger. ");
                            }catch (Exception ignored){}
                        }
                    });

                    // Swaps the heading and body to the terms and conditions in the same two
                    // TextViews, so only one text is shown at a time and switching tabs only
                    // replaces strings.
                    tnc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                t.setText("Terms & Conditions");
                                tnct.setText("By downloading or using this application (Adda Messenger), these terms will automatically apply to you. So you should make sure therefore that you read them carefully before using the application. You are not allowed to copy or \n" +
                                        "modify the application, any part of the application.\n" +
                                        "\n" +
                                        "You are not allowed to attempt to extract the source code of this application or part of the application and you also shouldn't try to translate this application to other language.\n" +
                                        "\n" +
                                        "We are committed to ensuring that Adda Messenger is as useful and efficient as possible. We will never charge you for this application except some service.\n" +
                                        "\n" +
                                        "The Adda Messenger application stores and processes personal data that you have provided to us, in order provide service. It's your responsibility to keep your phone and access to the application secure.We therefore recommend that you do not jailbreak or root your phone,which is the process of removing software restrictions and limitation imposed by the official operating system of your device.\n" +
                                        "\n" +
                                        "You should be aware that there are certain things that Adda Messenger will not take responsibility for. Certain functions or services of Adda Messenger require the application to have an active internet connection. The connection can be Wi-fi or provided by your mobile network provider, but Adda Messenger cannot take responsibility for the application not working at full functionality if you don't have access to Wi-fi or don't have any of your data allowance" +
                                        "left.\n" +
                                        "\n" +
                                        "You need to make sure that your device is in 100% working condition and stays charged-if it runs out of battery and you cannot turn it on to avail the service, Adda Messenger can't accept responsibility.\n" +
                                        "\n" +
                                        "It's important to bear in mind that although we endeavour to ensure that it is updated and correct at all times, we do rely on third parties to provide information to us so that we can make it available to you. Adda Messenger accepts no liability for any loss, direct or indirect, you experience as a result of relying wholly on this functionality of the application.\n" +
                                        "\n" +
                                        "At some point, we may wish to update the application. The application is currently available on PlayStore- the requirements for system may change and you'll need to download the updates if you want to keep using the application. We may also wish to stop providing application and may terminate use of it at any time without giving notice of termination to you.");
                            }catch (Exception ignored){}
                        }
                    });

                    // Shown only after the back button and both tabs have their listeners, so
                    // every control in the dialog responds as soon as it appears.
                    dialog.show();
                }catch (Exception e){
                    // Reached when any step above throws, for example when a view is missing from
                    // terms_condition; the dialog is then not shown.
                    Toast.makeText(getApplicationContext(),"Error 123",Toast.LENGTH_SHORT).show();
                }
            }
        });

        licenseLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The license dialog is also rebuilt on every tap, and its text is read from
                    // the assets each time rather than kept in a field.
                    BufferedReader reader = null;
                    StringBuilder builder = new StringBuilder();
                    Dialog dialog = new Dialog(Main23Activity.this,R.style.statusDialog);
                    dialog.setContentView(R.layout.license_view);
                    TextView licenseText = dialog.findViewById(R.id.tvlicen);
                    licenseText.setMovementMethod(new ScrollingMovementMethod());
                    // Opens license_text.txt from the app's assets; if it cannot be opened, open
                    // throws and the catch below shows a toast instead of the dialog.
                    reader = new BufferedReader(new InputStreamReader(getAssets().open("license_text.txt")));
                    String mLine;
                    // readLine strips line terminators, so a newline is appended after each line
                    // to keep the file's line breaks; a file holding "a\r\nb" becomes "a\nb\n". An
                    // empty file yields an empty body.
                    while ((mLine = reader.readLine()) != null) {
                        builder.append(mLine);
                        builder.append('\n');
                    }
                    // The text is set only after the whole file has been read and the dialog is
                    // shown after that, so a read error leaves no half-filled dialog on screen.
                    licenseText.setText(builder);
                    dialog.show();
                }catch (Exception e){
                    // Unlike the terms handler, this toast appends the exception's toString,
                    // showing its class and message.
                    Toast.makeText(getApplicationContext(),"Error 223"+e.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        nextLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The intent is built against the application context and carries
                    // FLAG_ACTIVITY_NEW_TASK; this activity is not finished here.
                    Intent intent = new Intent(getApplicationContext(), Main34Activity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    // Any failure to start the next screen is shown as the exception's own text.
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
