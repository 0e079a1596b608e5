/*
 * Settings screen that hides the account creation area for users whose name contains "@" and
 * offers a button that opens account creation. It also keeps a three-way font size choice in a
 * radio group. The radio group starts at the stored choice and writes each change through
 * FontSettings.
 */
package org.belrenex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.util.FontSettings;

public class SettingsActivity extends BaseActivity {

	Button createAccountButton;
	private RadioGroup fontGroup;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		RelativeLayout creationArea = (RelativeLayout) this
				.findViewById(R.id.rlCreationAccountArea);

		// The name checked is that of the user returned by getUserByName(null); a name with "@"
		// hides the account creation area.
		String userName = VocabRepository.getUserByName(null).getName();

		if (userName.contains("@")) {
			// INVISIBLE hides the area but keeps its space in the layout.
			creationArea.setVisibility(View.INVISIBLE);
		}

		createAccountButton = (Button) this
				.findViewById(R.id.btnSettingsCreateAccount);
		createAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCreateAccount();
			}
		});
		
		fontGroup = (RadioGroup) findViewById(R.id.rgFontSettings);
		
		// The stored font choice is selected before the change listener is set, so this initial
		// check does not write the setting back.
		fontGroup.check(FontSettings.getFontButtonId(getApplicationContext()));

		
		fontGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Small stores 0 and large stores 2; medium, and any other id, falls to the
				// default and stores 1.
				switch ( checkedId ) {
					case R.id.rbFontSmall:
						FontSettings.setFontSize(getApplicationContext(), 0);
						break;
					case R.id.rbFontLarge:
						FontSettings.setFontSize(getApplicationContext(), 2);
						break;
					default:
						FontSettings.setFontSize(getApplicationContext(), 1);
						break;
				}
			}
		});
		
		// Each font button's click calls check() on the group explicitly, which fires the change
		// listener above.
		RadioButton btnFontSmall = ( RadioButton ) findViewById(R.id.rbFontSmall);
		btnFontSmall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fontGroup.check(R.id.rbFontSmall);
				
			}
		});
		
		RadioButton btnFontMedium = ( RadioButton ) findViewById(R.id.rbFontMedium);
		btnFontMedium.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fontGroup.check(R.id.rbFontMedium);
			}
		});
		
		RadioButton btnFontLarge = ( RadioButton ) findViewById(R.id.rbFontLarge);
		btnFontLarge.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fontGroup.check(R.id.rbFontLarge);
			}
		});
	}
	
	/**
	 * Passes the user's dictionary id to CreationAccountActivity in the "vocab_bundle" extra, then
	 * finishes so this screen is left off the back stack.
	 */
	private void openCreateAccount() {
		String dictionaryId = VocabRepository.getUserDictionaryId();
		
		Bundle bundle = new Bundle();
		bundle.putString("dictionaryId", dictionaryId);

		Intent intent = new Intent(getApplicationContext(),
				CreationAccountActivity.class);
		intent.putExtra("vocab_bundle", bundle);
		startActivity(intent);
		finish();
	}

}
