package calmera;

import java.io.IOException;
import java.io.InputStream;

public class JpegQualityEstimator {
    /// Estimates the JPEG quality from the quantization tables of the stream.
    /// The stream is consumed while parsing.
    ///
    /// Quality is 100 if the data is not a JPEG or cannot be read,
    /// otherwise at least 20.
    int quality = 0;

    /* Constructor */
    public JpegQualityEstimator(InputStream jpegData) {
        try {
            this.parse(jpegData);
        } catch (java.io.IOException e1) {
            // A read failure reports quality 100, the same as a stream that is not a JPEG.
            quality = 100;
        }
    }

    int parse(InputStream jpegData) throws IOException {
        int[] header = new int[15];
        // One quality factor for each quantization table index, 0 to 2.
        float[] qualityFactor = {0, 0, 0};
        for (int s = 0; s < 2; ++s) /* check jpeg 0xFFD8 */
            header[s] = jpegData.read();
        // 0xFF 0xD8 is the JPEG start-of-image marker; any other opening is treated as not a JPEG.
        if (!(header[0] == 255 && header[1] == 216)) {
            quality = 100;
            return 1;
        }

        while (true) /* parse header */
        {
            // readMarker gives 0 at the end of the stream or on a read error.
            int marker = this.readMarker(jpegData);
            if (marker == 0) {
                // Ending without a table of index above 0 uses the luminance factor (0 if no
                // table was read), and the floor below raises values under 20 to 20.
                quality = (int) (0.5f + qualityFactor[0]);
                break; /* possible end of jpeg data */
            }

            // The big-endian segment length counts its own two bytes, so 2 is subtracted. For
            // example, 0x00 0x43 gives 67 - 2 = 65 payload bytes.
            int length = jpegData.read() * 256 +
                    jpegData.read() - 2;
            if (length < 0)
                length = 0;
            // 65499 is 0xFFDB, the define-quantization-table marker.
            if (marker == 65499) {
                /* DEFINE QUANTIZATION TABLE */
                while (length > 0) /* more qtables? */
                {
                    /* Precision + table index needed for last-quant-table-wins case */
                    int precisionIndex = jpegData.read();
                    length--;

                    // Only the low four bits, the table index, are used.
                    int pq = precisionIndex & 0x0F;
                    float quantability = 0, counts = 0;
                    // Up to 64 entries are read, and the first one is left out of the sum.
                    while (length > 0 && counts < 64) {
                        int val = jpegData.read();
                        length--;
                        if (counts != 0)
                            quantability += val;
                        counts++;
                    }
                    counts--; /* do not count 1+ for [0] offset */
                    /* Last quantization table with lower index counts */
                    if (pq < 3) /* table 0 = luminance; table 1 and 2 = colors */
                    {
                        // Example: 63 entries after the first, summing to 315, average 5, which
                        // gives a factor of 95.
                        qualityFactor[pq] = 100 - (quantability / counts);

                        /* Absolute quality detection works only for 1-3 qtables */
                        for (int pq2 = pq + 1; pq2 < 3; ++pq2)
                            qualityFactor[pq2] = qualityFactor[pq];
                    }
                    // The first table with an index above 0 ends parsing, and later tables are
                    // never read.
                    if (pq > 0) /* more qtables? Add small tolerance */
                    {
                        // The spread between luminance and each colour table is added at 0.49
                        // weight. For example, factors 90, 80, 80 average 83.33, plus 4.9 + 4.9,
                        // which gives 93.13 and rounds to 93.
                        float diff1 = 0.49f * Math.abs(qualityFactor[0] - qualityFactor[1]);
                        float diff2 = 0.49f * Math.abs(qualityFactor[0] - qualityFactor[2]);
                        float quality = (qualityFactor[0] + qualityFactor[1] + qualityFactor[2]) / 3;
                        quality = quality + (diff1 + diff2);
                        // Adding 0.5 before the cast rounds positive values to the nearest
                        // integer.
                        this.quality = (int) (0.5f + quality);
                        // Limit minimum JPEG quality to 20.
                        if (this.quality < 20) {
                            this.quality = 20;
                        }
                        return 0;
                    }
                }
            } else {
                /* other header block just skip bytes */
                long remaining = length;
                while (remaining > 0) {
                    long skipped = jpegData.skip(remaining);
                    if (skipped <= 0) {
                        if (jpegData.read() == -1)
                            break;
                        skipped = 1;
                    }
                    remaining -= skipped;
                }
            }
        }
        // Limit minimum JPEG quality to 20.
        if (quality < 20) {
            quality = 20;
        }
        return 0;
    }

    /**
     * Returns the next marker as first * 256 + second. For example, 0xFF then 0xDB gives 65499.
     */
    int readMarker(InputStream in) {
        int first;
        int second;
        try {
            do {
                // skip to the next 0xFF byte; the end of the stream ends the search
                for (first = in.read(); first != 255; first = in.read()) {
                    if (first == -1) {
                        return 0;
                    }
                }
                // skip fill bytes
                do {
                    // Repeated 0xFF bytes before the marker code are padding and are skipped.
                    second = in.read();
                } while (second == 255);
            } while (second == 0); /* 0xFF00 is a stuffed byte, not a marker */
        } catch (IOException e) {
            return 0;
        }
        return first * 256 + second;
    }

    public int getQuality() {
        return quality;
    }
}
