/*
 * Builds one grid item from an inflated icon-and-label layout and picks its drawable, label and
 * view id from the Actions value passed to the constructor. The id is what identifies the action
 * later: AbstractMultiselectMenu finds the overflow item by R.id.action_overflow to decide whether
 * it can expand and to relabel it, and its onClick passes the clicked view to the listener.
 * setActionName changes only the label, and setEnabled passes the state down to the icon and label
 * so both follow it.
 */
package com.pridefen.uem.encryption.multiselectmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;

/**
 * Action view. One item in Multiselect menu - encapsulates methods for
 * initializing view with action icon, action name.
 */
public class MultiselectActionView extends FrameLayout {

	/**
	 * Enum containing all actions that might be used in Multiselect Menu
	 */
	public static enum Actions {
		/**
		 * Each constant except EmptyAction has its own case in the constructor; EmptyAction
		 * reaches the default branch.
		 */
		Encrypt, EncryptWith, Decrypt, Send, Delete, SelectAll, DeselectAll, Bookmark, Unbookmark, Clear, Copy, Move, Overflow, EmptyAction,
		Upload, Download, CloudEncrypt, CloudDecrypt, CloudDelete,CloudSend
	}

	private ImageView menuActionImage;
	private TextView menuActionName;

	public MultiselectActionView(Context context, Actions action) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.multiselect_menu_action, this);
		menuActionImage = (ImageView) findViewById(R.id.multiselect_action_icon);
		menuActionName = (TextView) findViewById(R.id.multiselect_action_name);

		// Every listed case sets all three of icon, label and id. Each action needs its own id
		// because click handling receives only the view and the menu.
		switch (action) {
		case Encrypt:
			menuActionImage.setImageResource(R.drawable.action_encrypt);
			menuActionName.setText(R.string.action_encrypt);
			setId(R.id.action_encrypt);
			break;
		case EncryptWith:
			menuActionImage.setImageResource(R.drawable.action_encrypt_with);
			menuActionName.setText(R.string.action_encrypt_with);
			setId(R.id.action_encrypt_with);
			break;
		case Decrypt:
			menuActionImage.setImageResource(R.drawable.action_decrypt);
			menuActionName.setText(R.string.action_decrypt);
			setId(R.id.action_decrypt);
			break;
		case Send:
			menuActionImage.setImageResource(R.drawable.action_send);
			menuActionName.setText(R.string.action_send);
			setId(R.id.action_send);
			break;
		case Delete:
			menuActionImage.setImageResource(R.drawable.action_delete);
			menuActionName.setText(R.string.action_delete);
			setId(R.id.action_delete);
			break;
		case SelectAll:
			menuActionImage.setImageResource(R.drawable.action_selectall);
			menuActionName.setText(R.string.action_selectall);
			setId(R.id.action_selectall);
			break;
		case DeselectAll:
			menuActionImage.setImageResource(R.drawable.action_deselectall);
			menuActionName.setText(R.string.action_deselectall);
			setId(R.id.action_deselectall);
			break;

		case Bookmark:
			menuActionImage.setImageResource(R.drawable.action_bookmark);
			menuActionName.setText(R.string.action_bookmark);
			setId(R.id.action_bookmark);
			break;
		case Unbookmark:
			menuActionImage.setImageResource(R.drawable.action_unbookmark);
			menuActionName.setText(R.string.action_unbookmark);
			setId(R.id.action_unbookmark);
			break;
		case Clear:
			menuActionImage.setImageResource(R.drawable.action_clear);
			menuActionName.setText(R.string.action_clear);
			setId(R.id.action_clear);
			break;
		case Copy:
			menuActionImage.setImageResource(R.drawable.action_copy);
			menuActionName.setText(R.string.action_copy);
			setId(R.id.action_copy);
			break;
		case Move:
			menuActionImage.setImageResource(R.drawable.action_move);
			menuActionName.setText(R.string.action_move);
			setId(R.id.action_move);
			break;
		case Upload:
			menuActionImage.setImageResource(R.drawable.action_upload);
			menuActionName.setText(R.string.action_upload);
			setId(R.id.action_upload);
			break;
		case Download:
			menuActionImage.setImageResource(R.drawable.action_download);
			menuActionName.setText(R.string.action_download);
			setId(R.id.action_download);
			break;
		case Overflow:
			// Overflow starts with the "more" label; expandMenu changes it to "less" and
			// collapseMenu changes it back.
			menuActionImage.setImageResource(R.drawable.ic_menu_moreoverflow_mtrl_alpha);
			menuActionName.setText(R.string.action_more);
			setId(R.id.action_overflow);
			break;
		// The cloud variants reuse the local icon and label, so only the id tells, for example,
		// CloudEncrypt apart from Encrypt.
		case CloudEncrypt:
			menuActionImage.setImageResource(R.drawable.action_encrypt);
			menuActionName.setText(R.string.action_encrypt);
			setId(R.id.action_cloud_encrypt);
			break;
		case CloudDecrypt:
			menuActionImage.setImageResource(R.drawable.action_decrypt);
			menuActionName.setText(R.string.action_decrypt);
			setId(R.id.action_cloud_decrypt);
			break;
		case CloudDelete:
			menuActionImage.setImageResource(R.drawable.action_delete);
			menuActionName.setText(R.string.action_delete);
			setId(R.id.action_cloud_delete);
			break;
		case CloudSend:
			menuActionImage.setImageResource(R.drawable.action_send);
			menuActionName.setText(R.string.action_send);
			setId(R.id.action_cloud_send);
			break;
		// EmptyAction lands here and gets no icon, text or id set, leaving a cell with only the
		// background.
		default:
			break;
		}

		// The background is applied for every action, EmptyAction included.
		setBackgroundResource(R.drawable.multiselect_menu_action_background);
	}
	
	/**
	 * Changes only the label; the icon and id stay as the constructor chose them.
	 */
	public void setActionName(int stringResourceId){
		menuActionName.setText(stringResourceId);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The children are enabled too, so their state-dependent drawables and text colours can
		// follow the item's state.
		super.setEnabled(enabled);
		menuActionImage.setEnabled(enabled);
		menuActionName.setEnabled(enabled);
	}

}
