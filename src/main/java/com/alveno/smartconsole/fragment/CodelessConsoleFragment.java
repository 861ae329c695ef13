/*
 * Console screen of DeviceActivity. Two TextAdapters read the activity's Codeless buffer and
 * command history live, and EventBus events about that activity tell them to redraw. Typed text
 * goes out through the activity's CodelessManager via send. History rows and the history button's
 * long click copy a stored command into the input field, and the activity's back handling asks
 * onBackPressed to close the history overlay first. The fragment stays registered with EventBus
 * from onCreate to onDestroy, not just while its view exists.
 */
package com.alveno.smartconsole.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Codeless console fragment: the Codeless lines sent and received, colored by line type, an input
 * field whose text is sent as a command, and the command history, which shows over the lines
 * (a click puts a command in the field; back closes it).
 */
public class CodelessConsoleFragment extends Fragment implements DeviceActivity.OnBackPressed {

    /** Line colors by LineType: outbound command, response, OK, error, inbound command. */
    private static final int[] LINE_COLORS = { 0xff1976d2, 0xff212121, 0xff388e3c, 0xffd32f2f, 0xff7b1fa2 };

    /**
     * Set in onViewCreated together with manager; the adapters and listeners all read the buffer
     * and the history through it.
     */
    private DeviceActivity activity;
    private CodelessManager manager;
    private ListView historyView;
    private EditText input;
    private TextAdapter lineAdapter;
    private TextAdapter historyAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checking first avoids the exception EventBus throws when the same subscriber registers
        // twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_codeless_console, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (DeviceActivity) getActivity();
        manager = activity.getManager();
        ListView lines = view.findViewById(R.id.codelessConsoleLines);
        historyView = view.findViewById(R.id.codelessConsoleHistory);
        input = view.findViewById(R.id.codelessConsoleInput);
        lineAdapter = new TextAdapter(false);
        lines.setAdapter(lineAdapter);
        historyAdapter = new TextAdapter(true);
        historyView.setAdapter(historyAdapter);
        // Row positions match getCommandHistory indexes because historyAdapter reads the same
        // list.
        historyView.setOnItemClickListener((parent, item, position, id) -> {
            input.setText(activity.getCommandHistory().get(position));
            // Puts the cursor after the recalled command so it can be extended at once.
            input.setSelection(input.length());
            historyView.setVisibility(View.GONE);
        });

        // Any editor action sends the line, whichever keyboard key raised it; returning true keeps
        // the default handling from running.
        input.setOnEditorActionListener((v, actionId, event) -> {
            send();
            return true;
        });
        view.findViewById(R.id.codelessConsoleSend).setOnClickListener(v -> send());
        View historyButton = view.findViewById(R.id.codelessConsoleHistoryButton);
        // Toggles the history overlay; a pick from it or the back key also closes it.
        historyButton.setOnClickListener(v -> historyView.setVisibility(historyView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        // A long click recalls the last command
        historyButton.setOnLongClickListener(v -> {
            // The emptiness check guards getLast against an empty history.
            if (!activity.getCommandHistory().isEmpty())
                input.setText(activity.getCommandHistory().getLast());
            return true;
        });
        view.findViewById(R.id.codelessConsoleClear).setOnClickListener(v -> activity.clearCodelessBuffer());
        view.findViewById(R.id.codelessConsoleClearHistory).setOnClickListener(v -> activity.clearCommandHistory());
    }

    private void send() {
        String text = input.getText().toString().trim();
        // Input that is empty after trimming, or a manager that is not ready, sends nothing and
        // leaves the text in the field. For example, '  AT+I  ' goes out as 'AT+I'.
        if (text.isEmpty() || !manager.isReady())
            return;
        manager.sendCommand(text);
        // The field is cleared only after a command went out, so a refused line can be sent again.
        input.setText("");
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the history overlay was open and is now closed, so the back press
        // stops here; otherwise the activity handles it.
        if (historyView == null || historyView.getVisibility() != View.VISIBLE)
            return false;
        historyView.setVisibility(View.GONE);
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onBufferModified(DeviceActivity.BufferModifiedEvent event) {
        // MAIN_ORDERED runs this on the main thread, queued behind the current message; events
        // from other DeviceActivity instances are ignored.
        if (event.activity == activity)
            lineAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onCommandHistory(DeviceActivity.CommandHistoryEvent event) {
        if (event.activity == activity)
            historyAdapter.notifyDataSetChanged();
    }

    /** The Codeless lines (colored by type), or the command history (newest first). */
    private class TextAdapter extends BaseAdapter {
        private boolean history;

        TextAdapter(boolean history) {
            this.history = history;
        }

        @Override
        public int getCount() {
            // Counts come straight from the activity's lists, so a change shows once
            // notifyDataSetChanged runs from the event handlers.
            return history ? activity.getCommandHistory().size() : activity.getCodelessBuffer().size();
        }

        @Override
        public Object getItem(int position) {
            return history ? activity.getCommandHistory().get(position) : activity.getCodelessBuffer().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both adapters use the command_history_item layout, whose root has to be a TextView
            // for this cast. Recycled rows come from the same ListView, so a buffer row always
            // gets its color set again below.
            TextView view = (TextView) (convertView != null ? convertView : getLayoutInflater().inflate(R.layout.command_history_item, parent, false));
            if (history) {
                view.setText(activity.getCommandHistory().get(position));
            } else {
                CodelessProfile.Line line = activity.getCodelessBuffer().get(position);
                view.setText(line.getText());
                // LINE_COLORS is indexed by the LineType ordinal, so its order must follow the
                // enum's declaration order. A new line type needs a new color, or this throws
                // ArrayIndexOutOfBoundsException.
                view.setTextColor(LINE_COLORS[line.getType().ordinal()]);
            }
            return view;
        }
    }
}
