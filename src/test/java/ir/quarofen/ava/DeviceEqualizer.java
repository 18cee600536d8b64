package ir.quarofen.ava;

import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/** The band level range that a device's equalizer reports, -15 dB to +15 dB, which Robolectric's leaves out. */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    @Override protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        if (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) != Equalizer.PARAM_LEVEL_RANGE) return super.getDefaultParameter(parameter);
        return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort((short) -1500).putShort((short) 1500).flip());
    }
}
