/*
 * Shown by OffensesActivity when a looked-up offence is neither ACTIVE nor PAID; its only action,
 * try again, closes it and returns to the search screen, whose onActivityResult then clears the
 * reference.
 */
package pt.brarotor.eos.activities.offenses;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;

public class OffensesNotFoundActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.menu_offenses_not_found;
    }

    @Override
    protected View createActionBar () {
        View actionBar = View.inflate(OffensesNotFoundActivity.this, R.layout.actionbar_generic_with_title, null);

        // Default back button; unlike the other offence screens, the notifications icon is left as
        // the layout has it.
        addDefaultBackButton(actionBar);

        TextView title = (TextView)actionBar.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        title.setText(getString(R.string.menu_offenses_actionbar_lbl));

        return actionBar;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_down_from_0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides in from the bottom, matching the slide-down exit used both by back and by try
        // again.
        overridePendingTransition(R.anim.slide_up_from_100, R.anim.stay);

        /* Main button */
        LinearLayout tryAgainBtn = (LinearLayout)findViewById(R.id.menu_offenses_try_again_btn_LinearLayout);
        tryAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Tried again */
                finish();
                // Applied after finish so the screen leaves with the same animation as
                // onBackPressed.
                overridePendingTransition(R.anim.stay, R.anim.slide_down_from_0);
            }
        });
        ((TextView)tryAgainBtn.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus))
                .setText(getString(R.string.menu_offenses_not_found_try_again));
    }
}
