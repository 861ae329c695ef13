/*
 * Shows a device's GPIO pins in a list and lets the user read inputs, drive outputs, read analog
 * values, change a pin's function and reset the IO configuration. Requests go out through the
 * manager's command factory. Replies come back as EventBus events on the main thread; each handler
 * drops events from any other manager, updates the shared gpioConfig list, then refreshes the
 * adapter. The fragment is registered from onCreate until onDestroy. onActivityCreated relies on
 * the views found in onViewCreated, and when nested in CodelessPeripheralsFragment it starts from
 * the parent's configuration instead of asking the device.
 */
package com.alveno.smartconsole.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alveno.codelesslib.CodelessCommands;
import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.GPIO;
import com.alveno.codelesslib.command.ResetIoConfigCommand;
import com.alveno.smartconsole.AppUtil;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;
import com.mikepenz.iconics.view.IconicsImageButton;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CodelessGpioFragment extends Fragment {

    private static final String TAG = "CodelessGpioFragment";

    private CodelessManager manager;
    private CodelessCommands commands;
    /**
     * Pin list shared by the event handlers and the adapter, which reads this field directly.
     * GPIO.updateConfig can replace the list, so every change is followed by notifyDataSetChanged.
     */
    private ArrayList<GPIO> gpioConfig;

    private RecyclerView gpioList;
    private GpioListAdapter gpioListAdapter;

    private Button read, reset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check prevents a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        this.manager = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_codeless_gpio, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        gpioList = view.findViewById(R.id.gpioList);
        read = view.findViewById(R.id.read);
        reset = view.findViewById(R.id.reset);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must be a DeviceActivity; any other host fails this cast with a
        // ClassCastException.
        this.manager = ((DeviceActivity) getActivity()).getManager();
        this.commands = manager.getCommandFactory();
        if (getParentFragment() instanceof CodelessPeripheralsFragment) {
            // A nested fragment takes the parent's configuration and sends no read of its own.
            // onDeviceReady and onModeChange skip the read in that case too.
            this.gpioConfig = GPIO.updateConfig(gpioConfig, ((CodelessPeripheralsFragment) getParentFragment()).getConfiguration());
        } else if (manager.isReady() && manager.commandMode()) {
            commands.readIoConfig();
        }
        // If neither branch produced a list, an empty one keeps getItemCount and the handlers'
        // indexOf calls off null until the first IoConfig event arrives.
        if (gpioConfig == null)
            this.gpioConfig = new ArrayList<>();

        gpioListAdapter = new GpioListAdapter();
        gpioList.setLayoutManager(new LinearLayoutManager(getContext()));
        gpioList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        gpioList.setAdapter(gpioListAdapter);
        read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commands.readIoConfig();
            }
        });
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation first. The dialog's OK button reaches back to this
                // fragment through its target fragment and calls onResetIoConfigOk.
                AppUtil.showDialog(CodelessGpioFragment.this, ResetIoConfigDialog.class);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDeviceReady(CodelessEvent.Ready event) {
        // Every handler begins with this identity check.
        if (manager != event.manager)
            return;
        if (!(getParentFragment() instanceof CodelessPeripheralsFragment) && manager.commandMode()) {
            commands.readIoConfig();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onModeChange(CodelessEvent.Mode event) {
        if (manager != event.manager)
            return;
        if (!(getParentFragment() instanceof CodelessPeripheralsFragment) && event.command) {
            commands.readIoConfig();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIoConfig(CodelessEvent.IoConfig event) {
        if (manager != event.manager)
            return;
        // Merges the reported configuration into the current list. The result is assigned back
        // because updateConfig returns the list to keep.
        gpioConfig = GPIO.updateConfig(gpioConfig, event.configuration);
        gpioListAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIoConfigSet(CodelessEvent.IoConfigSet event) {
        if (manager != event.manager)
            return;
        // indexOf depends on GPIO equality to match the event's pin to its list entry. A pin that
        // is not in the list is ignored.
        int i = gpioConfig.indexOf(event.gpio);
        if (i == -1)
            return;
        gpioConfig.get(i).update(event.gpio);
        gpioListAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onFlowControl(CodelessEvent.FlowControl event) {
        if (manager != event.manager)
            return;
        // A report of disabled flow control changes nothing. An enabled report updates the RTS and
        // CTS entries separately, and either one missing from the list is skipped.
        if (!event.enabled)
            return;
        int i = gpioConfig.indexOf(event.rtsGpio);
        if (i != -1)
            gpioConfig.get(i).update(event.rtsGpio);
        i = gpioConfig.indexOf(event.ctsGpio);
        if (i != -1)
            gpioConfig.get(i).update(event.ctsGpio);
        gpioListAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIoStatus(CodelessEvent.IoStatus event) {
        if (manager != event.manager)
            return;
        int i = gpioConfig.indexOf(event.gpio);
        if (i == -1)
            return;
        gpioConfig.get(i).setStatus(event.status);
        gpioListAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onAnalogRead(CodelessEvent.AnalogRead event) {
        if (manager != event.manager)
            return;
        int i = gpioConfig.indexOf(event.gpio);
        if (i == -1)
            return;
        // The raw analog reading is stored as the pin state. onBindViewHolder shows it as a plain
        // integer.
        gpioConfig.get(i).state = event.state;
        gpioListAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onCommandSuccess(CodelessEvent.CommandSuccess event) {
        if (manager != event.manager)
            return;
        // After a successful reset the configuration is read again, so the list shows the device's
        // new settings.
        if (event.command.getCommandID() == ResetIoConfigCommand.ID)
            commands.readIoConfig();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onCommandError(CodelessEvent.CommandError event) {
        if (manager != event.manager)
            return;
        // An error counts as an unsupported command only if the command was not parsed and the
        // peer reported it invalid. Only reset, IO config, IO and ADC commands trigger the toast;
        // other errors pass silently.
        if (!event.command.isParsed() && event.command.isPeerInvalid()) {
            switch (event.command.getCommandID()) {
                case ATZ:
                case IOCFG:
                case IO:
                case ADC:
                    showUnsupportedCommand();
                    break;
            }
        }
    }

    private void showUnsupportedCommand() {
        // An event can arrive while the fragment is detached, and then getContext() is null.
        if (getContext() != null)
            Toast.makeText(getContext(), R.string.command_not_supported_msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Declared public static so the framework can recreate it without an enclosing fragment
     * instance.
     */
    public static class ResetIoConfigDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // OK casts the target fragment to CodelessGpioFragment, so it must have been set to
            // one. Cancel only dismisses.
            return new AlertDialog.Builder(getContext())
                    .setTitle(R.string.reset_gpio_dialog_title)
                    .setMessage(R.string.reset_gpio_dialog_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            ((CodelessGpioFragment) getTargetFragment()).onResetIoConfigOk();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }

    public void onResetIoConfigOk() {
        commands.resetIoConfig();
    }

    private class GpioListAdapter extends RecyclerView.Adapter<GpioListAdapter.ViewHolder> {

        /**
         * Runs parallel to the spinner's item strings: spinner position i stands for function
         * value functionValues[i].
         */
        private int[] functionValues = getResources().getIntArray(R.array.gpio_function_spinner_values);
        private int colorStateUnknown, colorStateLow, colorStateHigh, colorStateAnalog;

        public GpioListAdapter() {
            this.colorStateUnknown = AppUtil.getColorResource(getResources(), R.color.gpio_state_unknown);
            this.colorStateLow = AppUtil.getColorResource(getResources(), R.color.gpio_state_low);
            this.colorStateHigh = AppUtil.getColorResource(getResources(), R.color.gpio_state_high);
            this.colorStateAnalog = AppUtil.getColorResource(getResources(), R.color.gpio_state_analog);
        }

        // Spinner position of a GPIO function value, first item if unknown
        private int functionItemIndex(int function) {
            // Linear search. For example, with values {3, 7, 9} the function 7 maps to position 1,
            // and a function absent from the array maps to position 0.
            for (int i = 0; i < functionValues.length; i++)
                if (functionValues[i] == function)
                    return i;
            return 0;
        }

        @Override
        public int getItemCount() {
            return gpioConfig.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.gpio_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int i) {
            final GPIO gpio = gpioConfig.get(i);
            holder.name.setText(gpio.name());
            // Selection is set again on every bind because holders are recycled and the spinner
            // may still show another pin's choice.
            holder.function.setSelection(functionItemIndex(gpio.function));
            holder.applyFunction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the spinner position at click time, so an unapplied user choice is
                    // sent. The list entry itself changes only when the matching IoConfigSet event
                    // arrives.
                    commands.setIoConfig(new GPIO(gpio, functionValues[holder.function.getSelectedItemPosition()]));
                }
            });
            // UART and SPI pins keep their function, so the spinner and apply button are locked
            // for them.
            boolean functionEditable = !gpio.isUart() && !gpio.isSpi();
            holder.function.setEnabled(functionEditable);
            holder.applyFunction.setEnabled(functionEditable);
            boolean isInput = gpio.isInput();
            holder.inputContainer.setVisibility(isInput ? View.VISIBLE : View.GONE);
            if (isInput) {
                holder.inputState.setText(!gpio.validState() ? R.string.not_available : gpio.state == 1 ? R.string.gpio_state_high : R.string.gpio_state_low);
                // A state of 1 shows high and any other valid state shows low; an invalid state
                // shows the unknown color and text. The view's background must be a
                // GradientDrawable, or the cast below throws.
                int color = !gpio.validState() ? colorStateUnknown : gpio.state == 1 ? colorStateHigh : colorStateLow;
                ((GradientDrawable) holder.inputState.getBackground()).setColor(color);
                // Click listeners are set on each bind so they capture the pin currently bound,
                // not one from an earlier use of this holder.
                holder.inputRead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        commands.readInput(gpio.pin());
                    }
                });
            }
            // A pin can show more than one section at once; each section's visibility depends only
            // on its own check.
            boolean isOutput = gpio.isOutput();
            holder.outputContainer.setVisibility(isOutput ? View.VISIBLE : View.GONE);
            if (isOutput) {
                holder.outputSetLow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        commands.setOutputLow(gpio.pin());
                    }
                });
                holder.outputSetHigh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        commands.setOutputHigh(gpio.pin());
                    }
                });
            }
            boolean isAnalog = gpio.isAnalog();
            holder.analogContainer.setVisibility(isAnalog ? View.VISIBLE : View.GONE);
            if (isAnalog) {
                ((GradientDrawable) holder.analogState.getBackground()).setColor(!gpio.validState() ? colorStateUnknown : colorStateAnalog);
                holder.analogState.setText(!gpio.validState() ? getString(R.string.not_available) : Integer.toString(gpio.state));
                holder.analogRead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        commands.readAnalogInput(gpio.pin());
                    }
                });
            }
        }

        /**
         * Each holder builds its own spinner adapter from the item strings, so spinner positions
         * line up with functionValues.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {
            TextView name, inputState, analogState;
            Spinner function;
            IconicsImageButton applyFunction;
            Button inputRead, outputSetLow, outputSetHigh, analogRead;
            View inputContainer, outputContainer, analogContainer;

            public ViewHolder(View itemView) {
                super(itemView);
                this.name = itemView.findViewById(R.id.name);
                this.function = itemView.findViewById(R.id.function);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(itemView.getContext(),
                        R.array.gpio_function_spinner_items, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                this.function.setAdapter(adapter);
                this.applyFunction = itemView.findViewById(R.id.applyFunction);
                this.inputContainer = itemView.findViewById(R.id.inputContainer);
                this.inputRead = itemView.findViewById(R.id.inputRead);
                this.inputState = itemView.findViewById(R.id.inputState);
                this.outputContainer = itemView.findViewById(R.id.outputContainer);
                this.outputSetLow = itemView.findViewById(R.id.outputSetLow);
                this.outputSetHigh = itemView.findViewById(R.id.outputSetHigh);
                this.analogContainer = itemView.findViewById(R.id.analogContainer);
                this.analogRead = itemView.findViewById(R.id.analogRead);
                this.analogState = itemView.findViewById(R.id.analogState);
            }
        }
    }
}
