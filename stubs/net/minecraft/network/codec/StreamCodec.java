// Stand-in for Minecraft's net.minecraft.network.codec.StreamCodec: a paired buffer encoder and decoder.
package net.minecraft.network.codec;

/** Encodes and decodes {@code V} over buffers of type {@code B}. */
public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
    /** A codec from a separate encoder and decoder. */
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return decoder.decode(buffer);
            }

            @Override
            public void encode(B buffer, V value) {
                encoder.encode(buffer, value);
            }
        };
    }
}
