import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Stand-in for the phone's sound hardware. This machine has no audio line, so the JDK's
 * SoftSynthesizer cannot open and MicroEmulator's MidiAudioPlayer gets no sequencer. This provider
 * serves one Synthesizer with only what MidiAudioPlayer calls: MidiSystem.getSequencer() (the JDK's
 * own sequencer, connected to this synthesizer's receiver), MidiSystem.getSynthesizer(), open and
 * getReceiver. The receiver accepts every MIDI message and keeps the keys of the note-ons it gets;
 * everything else does nothing. Registered in META-INF/services/javax.sound.midi.spi.MidiDeviceProvider
 * and chosen with the system property javax.sound.midi.Synthesizer=PhoneSound.
 */
public class PhoneSound extends MidiDeviceProvider {
    /** Keys of the note-on messages received, in order. */
    static final List<Integer> notes = Collections.synchronizedList(new ArrayList<Integer>());

    private static final MidiDevice.Info INFO = new MidiDevice.Info("Phone synthesizer", "stand-in",
            "stand-in for the phone's sound hardware", "1") {
    };
    private static final Synth SYNTH = new Synth();

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] { INFO };
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException();
        }
        return SYNTH;
    }

    static final class Synth implements Synthesizer, Receiver {
        private boolean open;

        public void send(MidiMessage message, long timeStamp) {
            if (message instanceof ShortMessage && ((ShortMessage) message).getCommand() == ShortMessage.NOTE_ON
                    && ((ShortMessage) message).getData2() > 0) {
                notes.add(((ShortMessage) message).getData1());
            }
        }

        public MidiDevice.Info getDeviceInfo() {
            return INFO;
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public long getMicrosecondPosition() {
            return -1;
        }

        public int getMaxReceivers() {
            return -1;
        }

        public int getMaxTransmitters() {
            return 0;
        }

        public Receiver getReceiver() {
            return this;
        }

        public List<Receiver> getReceivers() {
            return Collections.<Receiver>singletonList(this);
        }

        public Transmitter getTransmitter() {
            throw new UnsupportedOperationException();
        }

        public List<Transmitter> getTransmitters() {
            return Collections.emptyList();
        }

        public int getMaxPolyphony() {
            return 0;
        }

        public long getLatency() {
            return 0;
        }

        public MidiChannel[] getChannels() {
            return new MidiChannel[0];
        }

        public VoiceStatus[] getVoiceStatus() {
            return new VoiceStatus[0];
        }

        public boolean isSoundbankSupported(Soundbank soundbank) {
            return false;
        }

        public boolean loadInstrument(Instrument instrument) {
            return false;
        }

        public void unloadInstrument(Instrument instrument) {
        }

        public boolean remapInstrument(Instrument from, Instrument to) {
            return false;
        }

        public Soundbank getDefaultSoundbank() {
            return null;
        }

        public Instrument[] getAvailableInstruments() {
            return new Instrument[0];
        }

        public Instrument[] getLoadedInstruments() {
            return new Instrument[0];
        }

        public boolean loadAllInstruments(Soundbank soundbank) {
            return false;
        }

        public void unloadAllInstruments(Soundbank soundbank) {
        }

        public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) {
            return false;
        }

        public void unloadInstruments(Soundbank soundbank, Patch[] patchList) {
        }
    }
}
