/*
 * Shows and controls a DSPS file receive on the device managed by the host DeviceActivity. On view
 * creation it picks up any receive the manager already holds, so a recreated view goes on showing
 * that transfer; the start button begins a receive with manager.receiveFile() or stops the current
 * one. Progress, speed and CRC results arrive as EventBus events on the main thread and are
 * applied only when they belong to the same manager and the DspsFileReceive held here. Progress
 * reaching 100 leaves the receiving state but keeps the progress card shown.
 */
package com.alveno.smartconsole.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.dsps.DspsFileReceive;
import com.alveno.smartconsole.AppUtil;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;
import com.mikepenz.iconics.view.IconicsImageButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * DSPS receive file tab fragment.
 */
public class DspsFileReceiveFragment extends Fragment {

    private static final String TAG = "DspsFileReceiveFragment";

    /**
     * Set from the host activity in onActivityCreated and nulled in onDestroy; used to filter
     * events.
     */
    private CodelessManager manager;
    private IconicsImageButton headerFormat;
    private CardView progressCardView;
    private TextView progressTextView;
    private ProgressBar progressBar;
    private TextView progressBytes;
    private TextView speedCurr;
    private TextView speedAvg;
    private TextView crcOK;
    private TextView crcError;
    private TextView fileName;
    private TextView fileSize;
    private TextView fileCrc;
    private Button startButton;

    /**
     * Mirrors the start button state; set by changeStatus.
     */
    private boolean receivingFile;
    /**
     * Last percentage computed by updateProgress, from 0 to 100.
     */
    private int progress;
    /**
     * The receive this fragment follows, and events for any other operation are ignored; taken
     * from the manager when null, replaced on start and nulled on stop.
     */
    private DspsFileReceive dspsFileReceive;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        manager = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dsps_file_receive, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fileName = view.findViewById(R.id.file_name);
        fileSize = view.findViewById(R.id.file_size);
        fileCrc = view.findViewById(R.id.file_crc);
        headerFormat = view.findViewById(R.id.headerFormat);
        progressCardView = view.findViewById(R.id.progress_card_view);
        progressTextView = view.findViewById(R.id.progress_text_view);
        progressBar = view.findViewById(R.id.progress_bar);
        progressBytes = view.findViewById(R.id.progress_bytes);
        speedCurr = view.findViewById(R.id.dspsSpeedCurr);
        speedAvg = view.findViewById(R.id.dspsSpeedAvg);
        crcOK = view.findViewById(R.id.fileCrcOk);
        crcError = view.findViewById(R.id.fileCrcError);
        startButton = view.findViewById(R.id.startButton);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        manager = ((DeviceActivity) getActivity()).getManager();

        // Read device state.
        if (dspsFileReceive == null)
            dspsFileReceive = manager.getDspsFileReceive();
        // True when an operation is held: one kept from an earlier view, or else the manager's
        // current receive, which may be null.
        receivingFile = dspsFileReceive != null;
        updateFileInfo();
        changeStatus(receivingFile);
        if (receivingFile) {
            // Once the file header is known, the last speeds are shown at once, and a current
            // speed of -1 falls back to the average; without a header, the progress shows the
            // waiting message.
            if (dspsFileReceive.getFile() != null) {
                speedCurr.setText(getString(R.string.dsps_speed_curr, dspsFileReceive.getCurrentSpeed() != -1 ? dspsFileReceive.getCurrentSpeed() : dspsFileReceive.getAverageSpeed()));
                speedAvg.setText(getString(R.string.dsps_speed_avg, dspsFileReceive.getAverageSpeed()));
            } else
                updateProgress(0, -1);
        }

        // Set click listeners.
        headerFormat.setOnClickListener(view -> AppUtil.showDialog(this, HeaderFormatDialog.class));
        startButton.setOnClickListener(view -> {
            if (!receivingFile) {
                // The new operation replaces the field, so events from any earlier receive stop
                // matching.
                dspsFileReceive = manager.receiveFile();
                updateFileInfo();
                // Size -1 shows the waiting-for-header text and progress 0, and since
                // bytesReceived is 0 it also hides the speed and CRC labels.
                updateProgress(0, -1);
                changeStatus(true);
            } else {
                if (dspsFileReceive != null) {
                    // Nulling the field makes later events of the stopped receive be ignored.
                    dspsFileReceive.stop();
                    dspsFileReceive = null;
                }
                changeStatus(false);
            }
        });
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onActivityCreated and applies the byte progress and a finished CRC result to
        // the recreated views again.
        if (dspsFileReceive != null && dspsFileReceive.getFile() != null) {
            updateProgress(dspsFileReceive.getBytesReceived(), dspsFileReceive.getSize());
            if (dspsFileReceive.hasCrc() && dspsFileReceive.isComplete()) {
                if (dspsFileReceive.crcOk())
                    crcOK.setVisibility(View.VISIBLE);
                else
                    crcError.setVisibility(View.VISIBLE);
            }
        }
    }

    private void changeStatus(boolean receiving) {
        // The progress card is visible exactly while receiving.
        changeStatus(receiving, receiving);
    }

    /**
     * Updates the UI based on the receive process status and visibility of the progress card view.
     *
     * @param receiving    {@code true} if the file is being received.
     * @param showProgress {@code true} to show the progress card view, {@code false} to hide it.
     */
    private void changeStatus(boolean receiving, boolean showProgress) {
        receivingFile = receiving;
        progressCardView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        startButton.setText(getString(receiving ? R.string.stop_button_label : R.string.start_button_label));
    }

    /**
     * Updates the progress info (percentage, bar, text).
     *
     * @param bytesReceived The number of bytes received.
     * @param fileSize      The total file size, or <code>-1</code> while waiting for the file header.
     */
    private void updateProgress(int bytesReceived, int fileSize) {
        // The product is taken in long so large files do not overflow int: 500 of 2000 bytes gives
        // 25. A size of 0 counts as complete (100), and -1, waiting for the header, counts as 0.
        progress = fileSize > 0 ? (int) (((long) bytesReceived) * 100 / fileSize) : fileSize == 0 ? 100 : 0;
        progressTextView.setText(String.valueOf(progress));
        progressBar.setProgress(progress);
        if (fileSize >= 0)
            progressBytes.setText(getString(R.string.received_bytes, bytesReceived, fileSize));
        else
            progressBytes.setText(R.string.waiting_for_header);
        // At zero bytes, speed and CRC labels from an earlier receive are hidden until new stats
        // or CRC events show them.
        if (bytesReceived == 0) {
            speedCurr.setVisibility(View.GONE);
            speedAvg.setVisibility(View.GONE);
            crcOK.setVisibility(View.GONE);
            crcError.setVisibility(View.GONE);
        }
        // Completion ends the receiving state but keeps the card visible so the result stays on
        // screen; a size of 0 reaches this at once.
        if (progress == 100)
            changeStatus(false, true);
    }

    /** Updates the received file info (name, size, CRC). */
    private void updateFileInfo() {
        if (dspsFileReceive != null && dspsFileReceive.getFile() != null) {
            fileName.setText(dspsFileReceive.getName());
            fileSize.setText(Formatter.formatFileSize(getContext(), dspsFileReceive.getSize()));
            // The CRC is shown as upper-case hex without leading zeros.
            if (dspsFileReceive.hasCrc())
                fileCrc.setText(Long.toHexString(dspsFileReceive.getCrc()).toUpperCase());
        } else {
            fileName.setText(null);
            fileSize.setText(null);
            fileCrc.setText(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDspsRxFileData(@NonNull CodelessEvent.DspsRxFileData event) {
        if (manager != event.manager || event.operation != dspsFileReceive)
            return;

        // The event with zero bytes received refreshes name, size and CRC, which updateFileInfo
        // reads from the operation.
        if (event.bytesReceived == 0)
            updateFileInfo();
        updateProgress(event.bytesReceived, event.size);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDspsRxFileCrc(@NonNull CodelessEvent.DspsRxFileCrc event) {
        if (manager != event.manager || event.operation != dspsFileReceive)
            return;

        if (event.ok) {
            crcOK.setVisibility(View.VISIBLE);
        } else {
            crcError.setVisibility(View.VISIBLE);
            // The toast needs an attached context; the CRC label is set either way.
            if (getContext() != null)
                Toast.makeText(getContext(), R.string.file_crc_error_msg, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDspsStats(@NonNull CodelessEvent.DspsStats event) {
        // The explicit null check stops stats with no operation from matching while no receive is
        // held, when dspsFileReceive is null too.
        if (manager != event.manager || event.operation == null || event.operation != dspsFileReceive)
            return;

        speedCurr.setVisibility(View.VISIBLE);
        speedCurr.setText(getString(R.string.dsps_speed_curr, event.currentSpeed != -1 ? event.currentSpeed : event.averageSpeed));
        speedAvg.setVisibility(View.VISIBLE);
        speedAvg.setText(getString(R.string.dsps_speed_avg, event.averageSpeed));
    }

    /** Expected file format header information dialog. */
    public static class HeaderFormatDialog extends DialogFragment {
        /**
         * Builds a plain dialog with only a title and a message and no buttons; being a public
         * static nested class lets the fragment manager recreate it.
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            return new AlertDialog.Builder(getContext())
                    .setTitle(R.string.file_receive_header_title)
                    .setMessage(R.string.file_receive_header_msg)
                    .create();
        }
    }
}
