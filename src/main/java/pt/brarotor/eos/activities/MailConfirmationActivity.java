/*
 * Shows a confirmation screen after an email was sent, titled from the "title" extra or left empty
 * when it is absent. The "email" extra chooses the content: with an address the holder shows it,
 * without one the recover text shows instead. The main button acts like back.
 */
package pt.brarotor.eos.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;

public class MailConfirmationActivity extends BaseActivity {
	@Override protected int getLayoutId() {
		return R.layout.global_mail_confirmation;
	}

	@Override protected View createActionBar() {
		String title = getIntent() != null ? getIntent().getStringExtra("title") : null;
		if (title == null) title = "";

		View v = View.inflate(this, R.layout.actionbar_generic_with_title, null);
		addDefaultBackButton(v);
		TextView titleView = (TextView) v.findViewById(R.id.actionbar_generic_title_TextViewPlus);
		titleView.setText(title);

		v.findViewById(R.id.actionbar_generic_notifications_ImageView).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
			}
		});

		return v;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_left_from_100, R.anim.slide_left_from_0);

		String email = getIntent() != null ? getIntent().getStringExtra("email") : null;

		// Exactly one of the two views is visible; RecoverPwdActivity passes no email, so it gets
		// the recover text.
		findViewById(R.id.global_mail_confirmation_recover_TextViewPlus).setVisibility(email == null ? View.VISIBLE : View.GONE);
		findViewById(R.id.global_mail_confirmation_email_holder_LinearLayout).setVisibility(email != null ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.global_mail_confirmation_email_TextViewPlus)).setText(email == null ? "" : email);

		findViewById(R.id.global_mail_confirmation_btn_LinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
		// Slides right on close, the reverse of the entry animation set in onCreate.
		overridePendingTransition(R.anim.slide_right_from_minus_100, R.anim.slide_right_from_0);
	}
}
