/*
 * Lets the user pick a document with the system picker, set chunk size, interval and pattern mode,
 * then starts a file send or a pattern send through the CodelessManager of the hosting
 * DeviceActivity. The three settings are saved in shared preferences on each start and read back
 * when the view is built. Library events arrive over EventBus on the main thread. They are
 * filtered by manager and by the current operation object, and they drive the progress bar, the
 * speed labels and the TX flow indicator. The sendingFile flag and the two operation fields
 * together decide which card and which button label are shown.
 */
package com.alveno.smartconsole.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.dsps.DspsFileSend;
import com.alveno.codelesslib.dsps.DspsPeriodicSend;
import com.alveno.smartconsole.AppUtil;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment for the DSPS File Send tab.
 */
public class DspsFileSendFragment extends Fragment {

	private static final String TAG = "DspsFileSendFragment";

	private static final String PREF_NAME = "CodelessDspsPreferences";
	private static final String PREF_CHUNK_SIZE = "chunkSize";
	private static final String PREF_PERIOD = "period";
	private static final String PREF_PATTERN = "pattern";
	private static final int DEFAULT_INTERVAL_VALUE = 10;
	private static final int CHUNK_SIZE_MIN = 1;
	/**
	 * Request code passed to the picker and matched in onActivityResult to recognise its result.
	 */
	private static final int CHOOSE_FILE_REQUEST = 1;

	private CodelessManager manager; // CodeLess manager for the currently connected device.
	/**
	 * Only true while an operation runs; a finished file send clears it but keeps dspsFileSend,
	 * which is the state that shows the hide label.
	 */
	private boolean sendingFile; // Sending file status.
	private DocumentFile currentFile; // Current file to send.
	private Uri currentFileUri; // Current file to send Uri.
	/**
	 * Whole percent from 0 to 100, from integer division in updateProgress.
	 */
	private int progress; // Sending progress percentage.
	private int chunkSizeNum; // The size of each packet in bytes.
	private int intervalNum; // The interval between data packets in milliseconds.
	private DspsFileSend dspsFileSend; // DSPS File send operation.
	private DspsPeriodicSend dspsPatternSend; // DSPS Pattern send operation.
	private int colorFlowOn, colorFlowOff; // Colors for TX flow indicator.
	// UI Elements:
	private TextView fileName; // Name field.
	private TextView fileSize; // Size field.
	private TextView chunkText; // Chunk size field.
	private EditText chunkSize; // Packet size field.
	private TextView intervalText; // Interval field.
	private EditText interval; // Sending period field.
	private TextView patternText; // Pattern field.
	private Switch pattern; // Pattern status field.
	private ProgressBar progressBar; // Sending progress bar.
	private TextView progressTextView, progressChunk; // Sending progress view.
	private TextView speedCurr, speedAvg; // Speed views.
	private ImageView txFlow; // Data transfer indicator.
	private CardView propertiesCardView; // Properties CardView.
	private CardView progressCardView; // Progress CardView.
	private CardView parametersCardView; // CardView containing the editable parameters.
	private Button startButton; // File start button.

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering an already registered subscriber makes EventBus throw, so registration is
		// checked first.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
		Resources res = getResources();
		colorFlowOn = AppUtil.getColorResource(res, R.color.dsps_flow_on);
		colorFlowOff = AppUtil.getColorResource(res, R.color.dsps_flow_off);
	}

	@Override
	public void onDestroy() {
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		manager = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dsps_file_send, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		propertiesCardView = view.findViewById(R.id.file_properties_card);
		fileName = view.findViewById(R.id.file_name);
		fileSize = view.findViewById(R.id.file_size);
		chunkSize = view.findViewById(R.id.chunk_size);
		parametersCardView = view.findViewById(R.id.transfer_properties_card);
		interval = view.findViewById(R.id.file_interval);
		pattern = view.findViewById(R.id.pattern);
		progressCardView = view.findViewById(R.id.progress_card_view);
		progressTextView = view.findViewById(R.id.progress_text_view);
		progressBar = view.findViewById(R.id.progress_bar);
		progressChunk = view.findViewById(R.id.progress_chunk);
		txFlow = view.findViewById(R.id.dspsTxFlow);
		chunkText = view.findViewById(R.id.chunkText);
		intervalText = view.findViewById(R.id.intervalText);
		patternText = view.findViewById(R.id.patternText);
		speedCurr = view.findViewById(R.id.dspsSpeedCurr);
		speedAvg = view.findViewById(R.id.dspsSpeedAvg);
		startButton = view.findViewById(R.id.startButton);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The manager has to be set here because the flow indicator colour below reads its TX flow
		// state.
		manager = ((DeviceActivity) getActivity()).getManager();
		SharedPreferences pref = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		propertiesCardView.setOnClickListener(v -> {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(intent, CHOOSE_FILE_REQUEST);
		});
		// Fields outlive the view, so a file chosen before the view was rebuilt is shown again.
		if (currentFile != null) {
			fileName.setText(currentFile.getName());
			fileSize.setText(Formatter.formatFileSize(getContext(), currentFile.length()));
		}
		// Builds the text the field would hold after the edit and cancels the edit, by returning
		// the replaced text, if that text does not parse as an int. For example, typing "a" after
		// "12" gives "12a" and is rejected, and so is a value past the int range. An empty result
		// is allowed so the field can be cleared, and a pasted "-5" still passes.
		InputFilter numberFilter = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend) {
				String result = dest.subSequence(0, dstart).toString() + source
						.subSequence(start, end).toString() + dest.subSequence(dend, dest.length())
						.toString();
				if (result.isEmpty())
					return null;
				try {
					Integer.valueOf(result);
				} catch (NumberFormatException e) {
					return dest.subSequence(dstart, dend);
				}
				return null;
			}
		};
		// With nothing saved, the chunk size starts at 128 bytes and the interval at
		// DEFAULT_INTERVAL_VALUE.
		chunkSize.setText(String.valueOf(pref.getInt(PREF_CHUNK_SIZE, 128)));
		chunkSize.setFilters(new InputFilter[] {numberFilter});
		interval.setText(String.valueOf(pref.getInt(PREF_PERIOD, DEFAULT_INTERVAL_VALUE)));
		interval.setFilters(new InputFilter[] {numberFilter});
		pattern.setChecked(pref.getBoolean(PREF_PATTERN, false));
		((GradientDrawable) txFlow.getDrawable()).setColor(manager.isDspsTxFlowOn() ?
				colorFlowOn : colorFlowOff);
		// Three cases: with no file it only shows a hint. With no operation object it starts one.
		// Otherwise it stops the running operation, or it drops a finished file send, which takes
		// the hide label back to the start label.
		startButton.setOnClickListener(v -> {
			if (currentFile == null) {
				Toast.makeText(getContext(), R.string.select_file, Toast.LENGTH_SHORT).show();
			} else if (!sendingFile && dspsFileSend == null) {
				// Parsing can't fail here because the filter admits only integers; an empty field
				// or a value such as "-3" becomes CHUNK_SIZE_MIN.
				if (chunkSize.getText().toString().isEmpty() || Integer.parseInt(chunkSize.getText()
						.toString()) < CHUNK_SIZE_MIN)
					chunkSize.setText(String.valueOf(CHUNK_SIZE_MIN));
				chunkSizeNum = Integer.parseInt(chunkSize.getText().toString());
				pref.edit().putInt(PREF_CHUNK_SIZE, chunkSizeNum).apply();
				// An empty interval is sent as 0; a negative value is passed on as typed.
				if (interval.getText().toString().isEmpty())
					interval.setText(String.valueOf(0));
				intervalNum = Integer.parseInt(interval.getText().toString());
				pref.edit().putInt(PREF_PERIOD, intervalNum).apply();
				pref.edit().putBoolean(PREF_PATTERN, pattern.isChecked()).apply();
				// Only one operation field is set after a start; the other is cleared so the event
				// handlers and changeStatus look at the right one.
				if (!pattern.isChecked()) {
					dspsPatternSend = null;
					dspsFileSend = manager.sendFile(currentFileUri, chunkSizeNum, intervalNum);
					// The UI switches to the sending state only if the library loaded the file;
					// otherwise the screen stays as it was.
					if (dspsFileSend.isLoaded()) {
						changeStatus(true);
						updateProgress(0, dspsFileSend.getTotalChunks());
					}
				} else {
					dspsFileSend = null;
					dspsPatternSend = manager.sendPattern(currentFileUri, chunkSizeNum, intervalNum);
					if (dspsPatternSend.isLoaded()) {
						changeStatus(true);
						updateProgress(0, dspsPatternSend.getPatternMaxCount());
					}
				}
			} else {
				// After stopping, changeStatus(false) hides the progress card and shows the
				// parameters again.
				if (dspsFileSend != null) {
					dspsFileSend.stop();
					dspsFileSend = null;
				} else if (dspsPatternSend != null) {
					dspsPatternSend.stop();
					dspsPatternSend = null;
				}
				changeStatus(false);
			}
		});
		// Rebuilds the UI from the fields when the view is recreated: the progress card is shown
		// whenever an operation object exists, even if it has finished.
		changeStatus(sendingFile, dspsFileSend != null || dspsPatternSend != null);
		if (dspsFileSend != null && dspsFileSend.isLoaded()) {
			// A current speed of -1 means there is no current figure yet, so the average is shown
			// in its place.
			speedCurr.setText(getString(R.string.dsps_speed_curr, dspsFileSend.getCurrentSpeed() !=
					-1 ? dspsFileSend.getCurrentSpeed() : dspsFileSend.getAverageSpeed()));
			speedAvg.setText(getString(R.string.dsps_speed_avg, dspsFileSend.getAverageSpeed()));
		}
		if (dspsPatternSend != null) {
			speedCurr.setText(getString(R.string.dsps_speed_curr, dspsPatternSend.getCurrentSpeed() !=
					-1 ? dspsPatternSend.getCurrentSpeed() : dspsPatternSend.getAverageSpeed()));
			speedAvg.setText(getString(R.string.dsps_speed_avg, dspsPatternSend.getAverageSpeed()));
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// The pattern counter gets one added, the same conversion onDspsPatternChunk applies to
		// event counts.
		if (dspsFileSend != null && dspsFileSend.isLoaded()) {
			updateProgress(dspsFileSend.getSentChunks(), dspsFileSend.getTotalChunks());
		} else if (dspsPatternSend != null) {
			updateProgress(dspsPatternSend.getPatternSentCount() + 1, dspsPatternSend.getPatternMaxCount());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CHOOSE_FILE_REQUEST) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				// A new selection discards any previous operation and returns to the parameter
				// card with the start label.
				currentFileUri = data.getData();
				if (currentFileUri != null) {
					currentFile = DocumentFile.fromSingleUri(getContext(), currentFileUri);
					fileName.setText(currentFile.getName());
					fileSize.setText(Formatter.formatFileSize(getContext(), currentFile.length()));
					parametersCardView.setVisibility(View.VISIBLE);
					progressCardView.setVisibility(View.GONE);
					startButton.setText(R.string.start_button_label);
					dspsFileSend = null;
					dspsPatternSend = null;
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Change the file sending and send button status.
	 * @param sendingFile - The new sending status.
	 */
	private void changeStatus(boolean sendingFile) {
		// With one argument, the progress card is shown exactly when a send is running.
		changeStatus(sendingFile, sendingFile);
	}

	/**
	 * Change the file sending and send button status.
	 * @param sendingFile - the new sending status.
	 * @param showProgress - true to enable the progress CardView or false to disable it.
	 */
	private void changeStatus(boolean sendingFile, boolean showProgress) {
		// Label choice: while sending it is stop; when idle with the progress card shown it is
		// hide; when idle without it, it is start.
		this.sendingFile = sendingFile;
		propertiesCardView.setClickable(!sendingFile);
		chunkSize.setEnabled(!sendingFile);
		interval.setEnabled(!sendingFile);
		pattern.setEnabled(!sendingFile);
		parametersCardView.setVisibility(!showProgress ? View.VISIBLE : View.GONE);
		progressCardView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
		startButton.setText(!sendingFile ? !showProgress ? R.string.start_button_label :
				R.string.hide_button_label : R.string.stop_button_label);
		if (showProgress) {
			// This needs one operation field to be non-null; every caller passes showProgress true
			// only when one is set.
			chunkText.setText(getString(R.string.dsps_chunk_size, dspsFileSend != null ?
					dspsFileSend.getChunkSize() : dspsPatternSend.getChunkSize()));
			// Shows the interval from the last start, held in intervalNum, not a value read from
			// the operation.
			intervalText.setText(getString(R.string.dsps_interval, intervalNum));
			patternText.setVisibility(pattern.isChecked() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Update the sending progress views.
	 * @param sent - the number of chunks or patterns sent.
	 * @param total - the total number of chunks or patterns to send.
	 */
	private void updateProgress(int sent, int total) {
		// For example, 37 sent of 200 gives 3700 / 200 = 18 percent; a total of 0 gives 0 and
		// avoids a division by zero.
		progress = total > 0 ? sent * 100 / total : 0;
		progressTextView.setText(String.valueOf(progress));
		progressBar.setProgress(progress);
		progressChunk.setText(getString(R.string.send_chunk, sent, total));
		// Speeds stay hidden at the start of a send until the first stats event makes them
		// visible.
		if (sent == 0) {
			speedCurr.setVisibility(View.GONE);
			speedAvg.setVisibility(View.GONE);
		}
		// Only a file send is switched to the finished state at 100 percent; it keeps the progress
		// card and offers hide.
		if (dspsFileSend != null && progress == 100)
			changeStatus(false, true);
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onDspsFileChunk(CodelessEvent.DspsFileChunk event) {
		// Events from another device's manager are ignored; the operation check below also drops
		// events from a replaced or stopped operation.
		if (manager != event.manager)
			return;
		// The chunk number in the event is used as the count of chunks sent.
		if (event.operation == dspsFileSend)
			updateProgress(event.chunk, dspsFileSend.getTotalChunks());
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onDspsFileError(CodelessEvent.DspsFileError event) {
		if (manager != event.manager)
			return;
		if (event.operation == dspsFileSend) {
			// The operation is stopped and cleared before the status change, so the next click
			// starts a new send.
			Toast.makeText(getContext(), R.string.dsps_file_error_msg, Toast.LENGTH_SHORT).show();
			dspsFileSend.stop();
			dspsFileSend = null;
			changeStatus(false);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onDspsPatternChunk(CodelessEvent.DspsPatternChunk event) {
		if (manager != event.manager)
			return;
		if (event.operation == dspsPatternSend)
			updateProgress(event.count + 1, dspsPatternSend.getPatternMaxCount());
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onDspsPatternFileError(CodelessEvent.DspsPatternFileError event) {
		// Same filtering and reset as onDspsFileError, but for the pattern operation.
		if (manager != event.manager)
			return;
		if (event.operation == dspsPatternSend) {
			Toast.makeText(getContext(), R.string.dsps_file_error_msg, Toast.LENGTH_SHORT).show();
			dspsPatternSend.stop();
			dspsPatternSend = null;
			changeStatus(false);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onDspsStats(CodelessEvent.DspsStats event) {
		if (manager != event.manager)
			return;
		// Stats with no operation, or from an operation other than the one held in a non-null
		// field, are ignored.
		if (event.operation == null || (dspsFileSend != null && event.operation != dspsFileSend)
				|| (dspsPatternSend != null && event.operation != dspsPatternSend))
			return;
		speedCurr.setVisibility(View.VISIBLE);
		// As when restoring the view, -1 for the current speed falls back to the average speed.
		speedCurr.setText(getString(R.string.dsps_speed_curr, event.currentSpeed != -1 ?
				event.currentSpeed : event.averageSpeed));
		speedAvg.setVisibility(View.VISIBLE);
		speedAvg.setText(getString(R.string.dsps_speed_avg, event.averageSpeed));
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onDspsTxFlowControl(CodelessEvent.DspsTxFlowControl event) {
		if (manager != event.manager)
			return;
		((GradientDrawable) txFlow.getDrawable()).setColor(event.flowOn ? colorFlowOn : colorFlowOff);
	}

}
