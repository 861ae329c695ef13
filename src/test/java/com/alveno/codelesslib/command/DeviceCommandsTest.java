/*
 * Robolectric tests for the Device, BLE and Data command classes. Each test builds a command with
 * a null manager, feeds reply lines through reply() and checks the first event posted, as
 * collected by EventRecorder. Set forms are checked through getText and through the event they
 * post on OK with no reply line.
 */
package com.alveno.codelesslib.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Rules of the Device, BLE and Data screens' commands: their lines and reply parsers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest extends EventRecorder {

    /** Feeds the reply lines and OK; returns the first event posted. */
    private Object reply(CodelessCommand command, String... lines) {
        // Cleared on each call because a test calls reply several times and only the first event
        // of this call counts.
        events.clear();
        for (String line : lines)
            command.parseResponse(line);
        // A command that already finished while its lines were parsed is not fed OK; an empty
        // events list makes get(0) throw.
        if (!command.isComplete())
            command.onSuccess();
        return events.get(0);
    }

    @Test
    public void powerLevelReplyMaySayNotSupported() {
        // NOT SUPPORTED is a valid reply for the power level read, not a parse error.
        assertTrue(((CodelessEvent.PowerLevel) reply(new PowerLevelCommand(null), "NOT SUPPORTED")).notSupported);
        CodelessEvent.PowerLevel level = (CodelessEvent.PowerLevel) reply(new PowerLevelCommand(null), "7");
        assertEquals(7, level.powerLevel);
        assertFalse(level.notSupported);
    }

    @Test
    public void multiValueRepliesAreRead() {
        CodelessEvent.ConnectionParameters parameters = (CodelessEvent.ConnectionParameters) reply(new ConnectionParametersCommand(null), "24,2,300,1");
        // Values come out in reply order: interval, latency, timeout, action.
        assertEquals("24 2 300 1", parameters.interval + " " + parameters.latency + " " + parameters.timeout + " " + parameters.action);
        CodelessEvent.DataLengthEnable length = (CodelessEvent.DataLengthEnable) reply(new DataLengthEnableCommand(null), "1,251,27");
        assertTrue(length.enabled);
        assertEquals(251, length.txPacketLength);
        assertEquals(27, length.rxPacketLength);
        // The number is above Integer.MAX_VALUE, so the reply has to be parsed into a long.
        assertEquals(4294967295L, ((CodelessEvent.RandomNumber) reply(new RandomNumberCommand(null), "4294967295")).number);
    }

    @Test
    public void unreadableRepliesFailTheCommand() {
        CodelessCommand[] commands = {new BatteryLevelCommand(null), new BluetoothAddressCommand(null), new PowerLevelCommand(null),
                new ConnectionParametersCommand(null), new ConnectionParametersCommand(null), new DataLengthEnableCommand(null),
                new AdvertisingDataCommand(null)};
        // Paired by index with commands: non-numbers, a short address, too few or too many
        // parameters (3 and 5 where 4 are read), an enable flag of 2, and an odd-length hex group.
        String[] replies = {"full", "80:EA:CA:00", "high", "24,2,300", "24,2,300,1,0", "2,27,27", "02 1A6"};
        for (int i = 0; i < commands.length; i++) {
            Object event = reply(commands[i], replies[i]);
            assertTrue(replies[i], event instanceof CodelessEvent.CommandError);
            // The parse failure is recorded on the command as INVALID_RESPONSE as well as posted.
            assertEquals(CodelessCommand.INVALID_RESPONSE, commands[i].getError());
        }
    }

    @Test
    public void setFormsSendTheirValuesAndPostThem() {
        // Set forms join their values with commas after '=', and booleans go out as 0 or 1.
        assertEquals("AT+CONPAR=24,0,100,3", new ConnectionParametersCommand(null, 24, 0, 100, 3).getText());
        assertEquals("AT+DLEEN=0,27,251", new DataLengthEnableCommand(null, false, 27, 251).getText());
        assertEquals("AT+SLEEP=0", new SleepCommand(null, false).getText());
        assertEquals("AT+PRINT=hi", PrintCommand.print(null, "hi").getText());
        assertEquals("ATR", new ResetCommand(null).getText());
        PowerLevelCommand level = new PowerLevelCommand(null, 3);
        assertEquals("AT+PWRLVL=3", level.getText());
        // A set with no reply line posts the value it sent once OK arrives.
        assertEquals(3, ((CodelessEvent.PowerLevel) reply(level)).powerLevel);
        MemoryContentCommand memory = new MemoryContentCommand(null, 1, "a,b");
        assertEquals("AT+MEM=1,a,b", memory.getText());
        assertEquals("a,b", ((CodelessEvent.MemoryTextContent) reply(memory)).text);
        // A typed line is parsed for its value, so the MTU comes from the command text itself.
        assertEquals(247, ((CodelessEvent.MaxMtu) reply(new MaxMtuCommand(null, "AT+MAXMTU=247"))).mtu);
        CodelessCommand invalid = new ConnectionParametersCommand(null, "AT+CONPAR=24,0,100");
        // An invalid typed command is still answered, but its OK posts only CommandSuccess.
        assertTrue(reply(invalid) instanceof CodelessEvent.CommandSuccess);
        assertFalse(invalid.isValid());
    }

    @Test
    public void advertisingDataGoesAsHexAndComesBackAsBytes() {
        byte[] data = {2, 1, (byte) 0xA6};
        // Bytes go out as uppercase hex with no separators.
        assertEquals("AT+ADVRESP=0201A6", new ScanResponseDataCommand(null, data).getText());
        assertArrayEquals(data, ((CodelessEvent.ScanResponseData) reply(new ScanResponseDataCommand(null), "0201a6")).data);
        // hex2bytes accepts either case, 0x prefixes and ':' or space separators; a non-hex digit
        // returns null.
        assertArrayEquals(data, CodelessUtil.hex2bytes("0x02:0x01 A6"));
        assertNull(CodelessUtil.hex2bytes("0G"));
        assertEquals("02 01 A6", CodelessUtil.hexArray(data));
        // With the flags false and true, the output is lowercase and bracketed.
        assertEquals("[02 01 a6]", CodelessUtil.hexArray(data, false, true));
    }

    @Test
    public void memoryReadGivesTheSlotText() {
        CodelessEvent.MemoryTextContent content = (CodelessEvent.MemoryTextContent) reply(new MemoryContentCommand(null, "AT+MEM=2"), "a, b");
        assertEquals(2, content.index);
        // The reply line is kept as it stands, commas and spaces included.
        assertEquals("a, b", content.text);
        content = (CodelessEvent.MemoryTextContent) reply(new MemoryContentCommand(null, 3));
        assertEquals(3, content.index);
        // A read with no reply line gives null text, not an empty string.
        assertNull(content.text);
    }
}
