/*
 * Stand-in for a sound device, for machines with no sound card: Java Sound's own synthesizer
 * cannot open an audio line there, so MicroEmulator's MIDI player gets no sequencer. This
 * synthesizer opens anywhere, and its receiver accepts every event the sequencer sends and drops
 * it. It is registered by the service file beside it and chosen by the system property
 * javax.sound.midi.Synthesizer=#Silent Synthesizer; it is not part of the game's jar.
 */
package stubs.sound;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;
import java.util.ArrayList;
import java.util.List;

public class SilentSynthesizer implements Synthesizer {
    static final MidiDevice.Info INFO = new MidiDevice.Info("Silent Synthesizer", "stubs", "drops every MIDI event", "1.0") {
    };

    /** Registered in META-INF/services; hands Java Sound this device. */
    public static class Provider extends MidiDeviceProvider {
        public MidiDevice.Info[] getDeviceInfo() {
            return new MidiDevice.Info[] { INFO };
        }

        public MidiDevice getDevice(MidiDevice.Info info) {
            if (info != INFO) throw new IllegalArgumentException("no such device: " + info);
            return new SilentSynthesizer();
        }
    }

    private boolean open;
    private final List<Receiver> receivers = new ArrayList<Receiver>();

    public MidiDevice.Info getDeviceInfo() {
        return INFO;
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
        receivers.clear();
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
        Receiver r = new Receiver() {
            public void send(MidiMessage message, long timeStamp) {
            }

            public void close() {
                receivers.remove(this);
            }
        };
        receivers.add(r);
        return r;
    }

    public List<Receiver> getReceivers() {
        return new ArrayList<Receiver>(receivers);
    }

    public Transmitter getTransmitter() throws javax.sound.midi.MidiUnavailableException {
        throw new javax.sound.midi.MidiUnavailableException("a synthesizer has no transmitter");
    }

    public List<Transmitter> getTransmitters() {
        return new ArrayList<Transmitter>();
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
