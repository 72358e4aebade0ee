/*
 * Shows an error dialog for failed cloud navigation, choosing the title and message from the error
 * kind and three flags held in the fragment arguments. Each of the four static helpers builds the
 * same five-key Bundle. One broadcasts a dialog request to the app's package, one sends a local
 * authorization-error broadcast carrying the cloud storage, one only returns the Bundle, and one
 * adds the fragment directly to a given FragmentManager. onCreateDialog reads those same keys
 * back, so the writers and the reader must use the same constants.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.item.ConflictItem;

public class CloudNavigationErrorDialog extends DialogFragment {

        public static final String TAG = CloudNavigationErrorDialog.class.getSimpleName();
        /**
         * Argument keys shared by the static helpers that write the Bundle and by onCreateDialog
         * that reads it.
         */
        public static String CLOUD_ERROR = "cloud_error";
        public static String FOLDER_NAME = "folder_name";
        public static String GO_TO_ERROR = "go_to_error";
        public static String IS_FOLDER = "is_folder";
        public static String REDIRECT_TO_PARENT = "redirect_to_parent";
        private ConflictItem.CloudError cloudError;
        private String folderName;
        private boolean goToError;
        private boolean isFolder;
        private boolean redirectToParent;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
                // Applies AppTheme on top of the activity context for the dialog's styling.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AppTheme));

                cloudError = (ConflictItem.CloudError) getArguments().getSerializable(CLOUD_ERROR);
                folderName = getArguments().getString(FOLDER_NAME);
                // Missing boolean arguments default to false, which leads to the error-kind switch
                // further down.
                goToError = getArguments().getBoolean(GO_TO_ERROR, false);
                isFolder = getArguments().getBoolean(IS_FOLDER, false);
                redirectToParent = getArguments().getBoolean(REDIRECT_TO_PARENT, false);

                // goToError picks a folder- or file-specific title; otherwise the generic title is
                // set, and the NO_GOOGLE_PLAY_SERVICES case later replaces it.
                if (goToError) {
                        builder.setTitle(isFolder ?
                                getResources().getString(R.string.cloud_navigation_error_dialog_title_folder) :
                                getResources().getString(R.string.cloud_navigation_error_dialog_title_file));
                } else {
                        builder.setTitle(getResources().getString(R.string.cloud_navigation_error_dialog_title));
                }

                if (goToError) {
                        int primaryColor = ContextCompat.getColor(getContext(), R.color.primary);

                        // The format string receives the localized word for folder or file,
                        // followed by the item name.
                        String message = isFolder ?
                                getResources().getString(R.string.cloud_navigation_go_to_error_message, getString(R.string.folder), folderName) :
                                getResources().getString(R.string.cloud_navigation_go_to_error_message, getString(R.string.file), folderName);

                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(message);
                        // Finds the name inside the formatted text so that only that range is
                        // coloured and bolded. If the text were "Folder Docs missing" with name
                        // "Docs", start is 7 and end is 11. indexOf takes the first occurrence, so
                        // a name that also appears earlier in the text marks that earlier spot.
                        int folderNameStartPosition = message.indexOf(folderName);
                        int folderNameEndPosition = folderNameStartPosition + folderName.length();

                        spannableStringBuilder.setSpan(new ForegroundColorSpan(primaryColor), folderNameStartPosition, folderNameEndPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), folderNameStartPosition, folderNameEndPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.setMessage(spannableStringBuilder);
                } else {
                        // Only these four error kinds set a message; any other value leaves the
                        // dialog with its title and OK button only.
                        switch (cloudError) {
                                case PATH_NOT_FOUND:
                                        int primaryColor = ContextCompat.getColor(getContext(), R.color.primary);

                                        String message = getResources().getString(R.string.cloud_navigation_no_path_message, folderName);
                                        // Appends one of two follow-up strings, chosen by
                                        // redirectToParent and joined with a period and a space;
                                        // the name is searched for again afterwards in the longer
                                        // text.
                                        message = redirectToParent ?
                                                message + ". " + getResources().getString(R.string.cloud_navigation_redirected_to_parent) :
                                                message + ". " + getResources().getString(R.string.cloud_navigation_redirected_to_root);

                                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(message);
                                        int folderNameStartPosition = message.indexOf(folderName);
                                        int folderNameEndPosition = folderNameStartPosition + folderName.length();

                                        spannableStringBuilder.setSpan(new ForegroundColorSpan(primaryColor), folderNameStartPosition, folderNameEndPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), folderNameStartPosition, folderNameEndPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        builder.setMessage(spannableStringBuilder);
                                        break;
                                case CLOUD_SERVER_DOWN:
                                        builder.setMessage(getResources().getString(R.string.cloud_navigation_no_connect_message));
                                        break;
                                case NO_GOOGLE_PLAY_SERVICES:
                                        // Replaces the navigation title set above with the
                                        // authorization-error title.
                                        builder.setTitle(getResources().getString(R.string.cloud_authorization_error));
                                        builder.setMessage(R.string.cloud_google_play_services_error);
                                        break;
				case ACCOUNT_UNLINKED:
					builder.setMessage(R.string.cloud_authorization_unlinked_error);
					break;
                        }
                }

                // The listener is empty; tapping OK only closes the dialog through AlertDialog's
                // default dismissal on a button click.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                });
                return builder.create();
        }

        public static void showCloudNavigationErrorDialog(ConflictItem.CloudError cloudError, String folderName, boolean goToError, boolean isFolder, boolean redirectToParent) {
                Bundle args = new Bundle();
                args.putSerializable(CloudNavigationErrorDialog.CLOUD_ERROR, cloudError);
                args.putString(CloudNavigationErrorDialog.FOLDER_NAME, folderName);
                args.putBoolean(CloudNavigationErrorDialog.GO_TO_ERROR, goToError);
                args.putBoolean(CloudNavigationErrorDialog.IS_FOLDER, isFolder);
                args.putBoolean(CloudNavigationErrorDialog.REDIRECT_TO_PARENT, redirectToParent);

                Intent intent = new Intent("com.pridefen.uem.encryption.broadcasts.ACTION_DIALOG_REQUEST");
                // The request kind is sent as the enum's ordinal, so the receiver must map it back
                // by position, and reordering DialogRequests changes the value sent.
                intent.putExtra("dialog_request_extra", BaseCPMListFragment.DialogRequests.CloudNavigationError.ordinal());
                intent.putExtras(args);
                intent.setPackage(EncryptionApplication.getAppContext().getPackageName());
                EncryptionApplication.getAppContext().sendBroadcast(intent);
        }

	public static void showCloudAuthorizationErrorDialogByActivity(CloudStorages cloudStorage, ConflictItem.CloudError cloudError, String folderName, boolean goToError, boolean isFolder, boolean redirectToParent) {
		Bundle args = new Bundle();
		args.putSerializable(CloudNavigationErrorDialog.CLOUD_ERROR, cloudError);
		args.putString(CloudNavigationErrorDialog.FOLDER_NAME, folderName);
		args.putBoolean(CloudNavigationErrorDialog.GO_TO_ERROR, goToError);
		args.putBoolean(CloudNavigationErrorDialog.IS_FOLDER, isFolder);
		args.putBoolean(CloudNavigationErrorDialog.REDIRECT_TO_PARENT, redirectToParent);

		// Sent through LocalBroadcastManager, so only receivers registered there in this process
		// see it; the cloud storage travels as its ordinal.
		Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_CLOUD_AUTHORISATION_ERROR");
		intent.putExtra("show_cloud_navig_error_dialog", true);
		intent.putExtra("cloud", cloudStorage.ordinal());
		intent.putExtras(args);
		LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(intent);
	}

        /**
         * Returns only the argument Bundle, for callers that create or forward the dialog
         * themselves.
         */
        public static Bundle getArgumentsToShowDialog(ConflictItem.CloudError cloudError, String folderName, boolean goToError, boolean isFolder, boolean redirectToParent) {
                Bundle args = new Bundle();
                args.putSerializable(CloudNavigationErrorDialog.CLOUD_ERROR, cloudError);
                args.putString(CloudNavigationErrorDialog.FOLDER_NAME, folderName);
                args.putBoolean(CloudNavigationErrorDialog.GO_TO_ERROR, goToError);
                args.putBoolean(CloudNavigationErrorDialog.IS_FOLDER, isFolder);
                args.putBoolean(CloudNavigationErrorDialog.REDIRECT_TO_PARENT, redirectToParent);
                return args;
        }

        public static void showCloudNavigationErrorDialog(FragmentManager fm, ConflictItem.CloudError cloudError, String folderName, boolean goToError, boolean isFolder, boolean redirectToParent) {
                Bundle args = new Bundle();
                args.putSerializable(CloudNavigationErrorDialog.CLOUD_ERROR, cloudError);
                args.putString(CloudNavigationErrorDialog.FOLDER_NAME, folderName);
                args.putBoolean(CloudNavigationErrorDialog.GO_TO_ERROR, goToError);
                args.putBoolean(CloudNavigationErrorDialog.IS_FOLDER, isFolder);
                args.putBoolean(CloudNavigationErrorDialog.REDIRECT_TO_PARENT, redirectToParent);
                CloudNavigationErrorDialog dialog = new CloudNavigationErrorDialog();
                dialog.setArguments(args);
                // Added under TAG with state loss allowed, so the commit can happen after
                // onSaveInstanceState.
                fm.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
        }

}
