/*
 * Robolectric tests for GPIO.updateConfig and the Peripherals commands: IO configuration and
 * status, analog read, I2C, SPI and flow control. Read forms get reply lines and then onSuccess.
 * Typed set forms post what they set on OK alone, and a malformed line sets INVALID_RESPONSE as
 * soon as it is parsed.
 */
package com.alveno.codelesslib.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessProfile.GPIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules of GPIO.updateConfig and of the Peripherals screen's reply parsers. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralsCommandsTest extends EventRecorder {

    /**
     * Builds a pin through GPIO.fromPin and sets its level by hand, so the test can check which
     * levels updateConfig keeps.
     */
    private static GPIO gpio(int pin, int function, int state) {
        GPIO gpio = GPIO.fromPin(pin, function);
        gpio.state = state;
        return gpio;
    }

    @Test
    public void updateConfigKeepsHeldPinsInTheNewOrder() {
        GPIO input = gpio(1, GPIO.INPUT, 1), output = gpio(2, GPIO.OUTPUT, 1), gone = gpio(3, GPIO.INPUT, 0);
        ArrayList<GPIO> old = new ArrayList<>(Arrays.asList(input, output, gone));
        GPIO added = gpio(10, GPIO.ANALOG_INPUT, GPIO.INVALID);
        // The new list holds pins 10, 2 and 1 in that order; pin 3 is missing from it.
        ArrayList<GPIO> config = GPIO.updateConfig(old, new ArrayList<>(Arrays.asList(
                added, gpio(2, GPIO.INPUT, GPIO.INVALID), gpio(1, GPIO.INPUT, GPIO.INVALID))));
        assertEquals(3, config.size());
        // A pin new to the list enters as the new object. Pins held before stay the old objects,
        // moved into the new order, and pin 3 is dropped.
        assertSame(added, config.get(0));
        assertSame(output, config.get(1));
        assertSame(input, config.get(2));
        // A new function makes the level unknown; the same function keeps it
        assertEquals(GPIO.INPUT, output.function);
        assertFalse(output.validState());
        assertEquals(1, input.state);
        assertEquals("P1_0", added.name());
        // Nothing held yet: the new list as it is
        assertSame(old, GPIO.updateConfig(null, old));
    }

    @Test
    public void ioConfig() {
        IoConfigCommand read = new IoConfigCommand(null);
        read.parseResponse("0,1");
        // A space after the comma is accepted.
        read.parseResponse("12, 19");
        read.onSuccess();
        ArrayList<GPIO> config = ((CodelessEvent.IoConfig) events.get(0)).configuration;
        assertEquals(2, config.size());
        assertEquals("P1_2", config.get(1).name());
        assertTrue(config.get(1).isSpi());

        // A typed set posts the pin it set; a reply line that is not a pin fails the read
        events.clear();
        // A typed set posts IoConfigSet with the pin and function from its text, without any reply
        // line.
        new IoConfigCommand(null, "AT+IOCFG=5,4").onSuccess();
        GPIO set = ((CodelessEvent.IoConfigSet) events.get(0)).gpio;
        assertEquals(5, set.pin());
        assertTrue(set.isOutput());
        read = new IoConfigCommand(null);
        // A line that is not <pin>,<function> sets the error on the command as soon as it is
        // parsed.
        read.parseResponse("OK?");
        assertEquals(CodelessCommand.INVALID_RESPONSE, read.getError());
    }

    @Test
    public void ioStatusAndAnalog() {
        IoStatusCommand input = new IoStatusCommand(null, 3);
        input.parseResponse("1");
        input.onSuccess();
        CodelessEvent.IoStatus status = (CodelessEvent.IoStatus) events.get(0);
        assertEquals(3, status.gpio.pin());
        assertTrue(status.status);
        // Setting an output has no reply line: the level set is the status
        events.clear();
        new IoStatusCommand(null, "AT+IO=4,0").onSuccess();
        status = (CodelessEvent.IoStatus) events.get(0);
        assertEquals(4, status.gpio.pin());
        assertFalse(status.status);
        input = new IoStatusCommand(null, 3);
        // Only 0 and 1 are levels, so 2 fails the read.
        input.parseResponse("2");
        assertEquals(CodelessCommand.INVALID_RESPONSE, input.getError());

        events.clear();
        AnalogReadCommand analog = new AnalogReadCommand(null, 10);
        // The analog reply is taken as a plain decimal number.
        analog.parseResponse("1023");
        analog.onSuccess();
        assertEquals(1023, ((CodelessEvent.AnalogRead) events.get(0)).state);
    }

    @Test
    public void i2cReplies() {
        I2cScanCommand scan = new I2cScanCommand(null);
        // One line lists all found addresses as comma-separated hex.
        scan.parseResponse("0x50,0x1A");
        scan.onSuccess();
        List<I2cScanCommand.I2cDevice> devices = ((CodelessEvent.I2cScan) events.get(0)).devices;
        assertEquals(2, devices.size());
        // addressString gives the address in 0x form with uppercase digits, matching the reply.
        assertEquals("0x1A", devices.get(1).addressString());

        events.clear();
        I2cReadCommand read = new I2cReadCommand(null, "AT+I2CREAD=0x50,2,2");
        // Data bytes are hex with a 0x prefix, so 0x0A gives 10 and 0xFF gives 255.
        read.parseResponse("0x0A,0xFF");
        read.onSuccess();
        assertArrayEquals(new int[] {10, 255}, ((CodelessEvent.I2cRead) events.get(0)).data);
        read = new I2cReadCommand(null, 0x50, 2, 1);
        // An invalid hex digit fails the read.
        read.parseResponse("0xZZ");
        assertEquals(CodelessCommand.INVALID_RESPONSE, read.getError());
    }

    @Test
    public void spiAndFlowControlReplies() {
        SpiConfigCommand config = new SpiConfigCommand(null);
        // Reply order is speed, mode, word size.
        config.parseResponse("2,3,16");
        config.onSuccess();
        CodelessEvent.SpiConfig spi = (CodelessEvent.SpiConfig) events.get(0);
        assertEquals(2, spi.speed);
        assertEquals(3, spi.mode);
        assertEquals(16, spi.wordSize);

        events.clear();
        SpiTransferCommand transfer = new SpiTransferCommand(null, "AT+SPITR=0x0102");
        transfer.parseResponse("0x0102");
        transfer.onSuccess();
        // A transfer word wider than a byte stays whole: 0x0102 is one value, 258, not two bytes.
        assertArrayEquals(new int[] {0x0102}, ((CodelessEvent.SpiTransfer) events.get(0)).data);

        events.clear();
        FlowControlCommand flow = new FlowControlCommand(null);
        // Reply order is enabled flag, RTS pin, CTS pin, and each pin gets the matching UART
        // function.
        flow.parseResponse("1,5,6");
        flow.onSuccess();
        CodelessEvent.FlowControl control = (CodelessEvent.FlowControl) events.get(0);
        assertTrue(control.enabled);
        assertEquals(5, control.rtsGpio.pin());
        assertEquals(GPIO.UART_RTS, control.rtsGpio.function);
        assertEquals(GPIO.UART_CTS, control.ctsGpio.function);
        flow = new FlowControlCommand(null);
        // A missing CTS pin fails the read.
        flow.parseResponse("1,5");
        assertEquals(CodelessCommand.INVALID_RESPONSE, flow.getError());
    }
}
