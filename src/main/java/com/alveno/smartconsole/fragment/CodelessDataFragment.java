/*
 * Drives data commands on a connected peer: printing a line of text, reading and writing four
 * memory text slots, and fetching a random number. Button clicks send commands through the
 * manager's command factory. Replies arrive as EventBus events on the main thread, are filtered by
 * manager identity, and update fields and views. The nullable Boolean support flags mean unknown
 * while null, become true on the first reply and false when the peer rejects the command, and
 * refresh uses them to decide whether to query or disable controls. onViewCreated must bind the
 * views before onActivityCreated wires listeners and runs the first refresh.
 */
package com.alveno.smartconsole.fragment;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alveno.codelesslib.CodelessCommands;
import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;
import com.mikepenz.iconics.view.IconicsImageButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CodelessDataFragment extends Fragment {

	private static final String TAG = CodelessDataFragment.class.getSimpleName();

	private CodelessManager manager;
	private CodelessCommands commands;

	private EditText printText;
	private IconicsImageButton sendText;

	private IconicsImageButton refreshAllMemContent;
	private IconicsImageButton applyAllMemContent;

	/**
	 * Slot indices 0 to 3 are passed directly as the memory index to getMemContent and
	 * setMemContent. Each slot's field is capped at 100 characters by a LengthFilter.
	 */
	private final int MEM_SIZE = 4;
	private final int MEM_MAX_CHAR_NUM = 100;
	private EditText[] memContentEditText = new EditText[MEM_SIZE];
	private IconicsImageButton[] refreshMemContent = new IconicsImageButton[MEM_SIZE];
	private IconicsImageButton[] applyMemContent = new IconicsImageButton[MEM_SIZE];

	private TextView randomNumberTextView;
	private IconicsImageButton refreshRandom;

	/**
	 * Null means not yet known, true is set when a random reply arrives, and false when the peer
	 * rejects RANDOM.
	 */
	private Boolean randomSupported;
	private long randomNumber;

	private Boolean printSupported;
	private Boolean memContentSupported;
	/**
	 * validMemContent[i] becomes true once slot i has been read. A non-forced refresh then skips
	 * re-reading that slot.
	 */
	private boolean[] validMemContent = new boolean[MEM_SIZE];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		manager = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_codeless_data, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		printText = view.findViewById(R.id.printText);
		sendText = view.findViewById(R.id.sendTextButton);

		refreshAllMemContent = view.findViewById(R.id.refreshMem);
		applyAllMemContent = view.findViewById(R.id.publishMem);

		memContentEditText[0] = view.findViewById(R.id.memContent0);
		memContentEditText[1] = view.findViewById(R.id.memContent1);
		memContentEditText[2] = view.findViewById(R.id.memContent2);
		memContentEditText[3] = view.findViewById(R.id.memContent3);

		refreshMemContent[0] = view.findViewById(R.id.refreshMem0);
		refreshMemContent[1] = view.findViewById(R.id.refreshMem1);
		refreshMemContent[2] = view.findViewById(R.id.refreshMem2);
		refreshMemContent[3] = view.findViewById(R.id.refreshMem3);

		applyMemContent[0] = view.findViewById(R.id.publishMem0);
		applyMemContent[1] = view.findViewById(R.id.publishMem1);
		applyMemContent[2] = view.findViewById(R.id.publishMem2);
		applyMemContent[3] = view.findViewById(R.id.publishMem3);

		randomNumberTextView = view.findViewById(R.id.randomValue);
		refreshRandom = view.findViewById(R.id.refreshRandom);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		manager = ((DeviceActivity) getActivity()).getManager();
		commands = manager.getCommandFactory();

		// Typing or pasting a line break into this field sends the text immediately (see
		// SendTextInputFilter).
		printText.setFilters(new InputFilter[] {new SendTextInputFilter()});
		sendText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendText(printText.getText().toString());
			}
		});

		refreshAllMemContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (int i = 0; i < MEM_SIZE; i++)
					commands.getMemContent(i);
			}
		});

		applyAllMemContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (int i = 0; i < MEM_SIZE; i++)
					commands.setMemContent(i, memContentEditText[i].getText().toString());
			}
		});

		// A single filter array is shared by all four fields. Neither filter holds any per-field
		// state.
		InputFilter[] memContentFilter = new InputFilter[] {new InputFilter.LengthFilter(MEM_MAX_CHAR_NUM),
			new DisallowEnterInputFilter()};

		for (int i = 0; i < MEM_SIZE; i++) {
			memContentEditText[i].setFilters(memContentFilter);

			// Effectively-final copy of the loop index for the anonymous listeners to capture,
			// since i keeps changing.
			final int j = i;
			refreshMemContent[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					commands.getMemContent(j);
				}
			});

			applyMemContent[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					commands.setMemContent(j, memContentEditText[j].getText().toString());
				}
			});
		}

		refreshRandom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				commands.getRandom();
			}
		});

		// A forced refresh re-reads every slot each time the fragment is attached, even slots
		// already read.
		refresh(true);
	}

	private void refresh(boolean force) {
		// Without a ready manager in command mode nothing is queried, and force is dropped so it
		// cannot trigger reads.
		boolean connected = manager.isReady() && manager.commandMode();
		if (!connected)
			force = false;

		// Disable printing if the peer doesn't support the command
		if (printSupported != null && !printSupported) {
			printText.setEnabled(false);
			sendText.setEnabled(false);
		}

		for (int i = 0; i < MEM_SIZE; i++) {

			// A slot is queried when connected and support is either unknown or known and the slot
			// is forced or not yet read. Example: supported, force false, slot 2 already read, so
			// slots 0, 1 and 3 are queried. Once support is known to be false, all memory controls
			// are disabled and the loop stops.
			if (connected && (memContentSupported == null || (memContentSupported && (force || !validMemContent[i])))) {
				commands.getMemContent(i);
			} else if (memContentSupported != null && !memContentSupported) {
				disableMemoryContent();
				break;
			}
		}

		if (randomSupported != null && !randomSupported) {
			randomNumberTextView.setEnabled(false);
			refreshRandom.setEnabled(false);
		} else if (randomSupported != null) {
			randomNumberTextView.setText(getString(R.string.fragment_data_random_value, randomNumber));
		}
	}

	private void disableMemoryContent() {
		refreshAllMemContent.setEnabled(false);
		applyAllMemContent.setEnabled(false);
		for (int i = 0; i < MEM_SIZE; ++i) {
			memContentEditText[i].setText("");
			memContentEditText[i].setEnabled(false);
			refreshMemContent[i].setEnabled(false);
			applyMemContent[i].setEnabled(false);
		}
	}

	/**
	 * The field is cleared before the command goes out, and the text is sent unchanged.
	 */
	private void sendText(String text) {
		printText.setText("");
		commands.print(text);
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onDeviceReady(CodelessEvent.Ready event) {
		// Events from any other manager instance are ignored. The other handlers use the same
		// check.
		if (manager != event.manager)
			return;
		refresh(false);
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onModeChange(CodelessEvent.Mode event) {
		if (manager != event.manager)
			return;
		refresh(false);
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onMemoryRead(CodelessEvent.MemoryTextContent event) {
		if (manager != event.manager)
			return;
		// A successful read proves the peer supports MEM, so later refreshes keep querying only
		// unread slots.
		memContentSupported = true;
		validMemContent[event.index] = true;
		String text = (event.text == null) ? "" : event.text;
		// Text is replaced only when it differs, so a slot whose content matches is left as the
		// user has it.
		if (!memContentEditText[event.index].getText().toString().equals(text))
			memContentEditText[event.index].setText(text);
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onReceivedRandom(CodelessEvent.RandomNumber event) {
		if (manager != event.manager)
			return;
		randomSupported = true;
		randomNumber = event.number;
		randomNumberTextView.setText(getString(R.string.fragment_data_random_value, randomNumber));
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onCommandError(CodelessEvent.CommandError event) {
		if (manager != event.manager)
			return;

		// Only commands whose response was not parsed and that the peer marked invalid are treated
		// as unsupported. Any other error is ignored here.
		if (event.command.isParsed() || !event.command.isPeerInvalid())
			return;

		switch (event.command.getCommandID()) {
		case PRINT:
			printSupported = false;
			printText.setEnabled(false);
			sendText.setEnabled(false);
			showUnsupportedCommand();
			break;
		// Unlike PRINT and RANDOM, an unsupported MEM command clears and disables the slots
		// without showing a toast.
		case MEM:
			memContentSupported = false;
			disableMemoryContent();
			break;
		case RANDOM:
			randomSupported = false;
			randomNumberTextView.setEnabled(false);
			refreshRandom.setEnabled(false);
			showUnsupportedCommand();
			break;
		default:
			break;
		}
	}

	private void showUnsupportedCommand() {
		// getContext() is null once the fragment is detached, and the toast is then skipped.
		if (getContext() != null)
			Toast.makeText(getContext(), R.string.command_not_supported_msg, Toast.LENGTH_SHORT).show();
	}

	private abstract class InputFilterBase implements InputFilter {
		/**
		 * Builds the text as it would read after the edit: dest before dstart, then source[start,
		 * end), then dest from dend on. Example: dest "abc", dstart 1, dend 2, source "X" gives
		 * "aXc".
		 */
		protected String getText(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			return dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString()
				+ dest.subSequence(dend, dest.length()).toString();
		}
	}

	private class DisallowEnterInputFilter extends InputFilterBase {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			String text = getText(source, start, end, dest, dstart, dend);
			// (?s) lets '.' match line breaks, so a CR or LF anywhere in the result matches.
			// Returning the replaced range of dest keeps the field as it was.
			if (text.matches("(?s).*[\r\n]+.*"))
				return dest.subSequence(dstart, dend); // cancel the change
			return null;
		}
	}

	private class SendTextInputFilter extends InputFilterBase {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			String text = getText(source, start, end, dest, dstart, dend);
			// Sends everything before the first line break, because replaceFirst removes from the
			// first CR or LF to the end. Example: "hi\nthere" sends "hi". sendText also clears the
			// field.
			if (text.matches("(?s).*[\r\n]+.*"))
				sendText(text.replaceFirst("(?s)[\r\n]+.*", ""));
			return null; // allow edit
		}
	}

}
