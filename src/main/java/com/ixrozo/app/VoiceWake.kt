/*
 * Recognizes a wake phrase on the device by comparing per-frame MFCC sequences with banded dynamic
 * time warping. Enrollment cuts voiced segments out of whole recordings, converts each with mfcc
 * (built on fftPower and the Hamming, mel filter and DCT tables precomputed in init), keeps up to
 * ten of the most central ones as templates and derives a threshold from scores computed without
 * each segment's own template. The Model is written to and read from a JSON file in a
 * caller-supplied directory. Detector runs an adaptive energy VAD over streamed 16-bit PCM and
 * passes each utterance of acceptable length to its callback. score returns an averaged DTW
 * distance, so lower means closer to the templates.
 */
package com.ixrozo.app

import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reconnaissance locale de la phrase d'éveil : comparaison DTW de
 * coefficients mel (MFCC).
 */
object VoiceWake {
    private const val RATE = 16000
    private const val WIN = 400      // 25 ms / trame
    const val HOP = 160               // 10 ms
    private const val NMEL = 26
    private const val NCEP = 12
    private const val NFFT = 512
    private const val MAX_TEMPLATES = 10

    // Tables calculées une fois (FFT maison, sans dépendance native).
    private val hamming = DoubleArray(WIN) { i -> 0.54 - 0.46 * cos(2 * PI * i / (WIN - 1)) }
    /**
     * Twiddle tables indexed by k*step; the angle equals 2πk/len only when the transform length is
     * exactly NFFT.
     */
    private val cosT = DoubleArray(NFFT) { i -> cos(2 * PI * i / NFFT) }
    private val sinT = DoubleArray(NFFT) { i -> sin(2 * PI * i / NFFT) }
    private val bank: Array<DoubleArray>
    private val dct: Array<DoubleArray>

    init {
        fun hz2m(f: Double) = 2595 * log10(1 + f / 700)
        fun m2hz(m: Double) = 700 * (10.0.pow(m / 2595) - 1)
        // Mel scale spans 100 to 7000 Hz; each of the NMEL+2 equally spaced mel points maps to an
        // FFT bin, e.g. 100 Hz gives 513*100/16000 = 3.2, so bin 3, and 7000 Hz gives bin 224.
        val mLow = hz2m(100.0); val mHigh = hz2m(7000.0)
        val pts = IntArray(NMEL + 2) { i -> ((NFFT + 1) *
            m2hz(mLow + (mHigh - mLow) * i / (NMEL + 1)) / RATE).toInt() }
        bank = Array(NMEL) { m ->
            val f = DoubleArray(NFFT / 2 + 1)
            // Rising edge of triangle m, peaking at pts[m+1]; max(1, …) keeps the division defined
            // when two points land in the same bin.
            for (k in pts[m] until pts[m + 1]) f[k] = (k - pts[m]).toDouble() / max(1, pts[m + 1] - pts[m])
            for (k in pts[m + 1] until pts[m + 2]) f[k] = (pts[m + 2] - k).toDouble() / max(1, pts[m + 2] - pts[m + 1])
            f
        }
        // DCT rows start at c+1, so the zeroth cepstral coefficient is left out.
        dct = Array(NCEP) { c -> DoubleArray(NMEL) { m -> cos(PI * (c + 1) * (m + 0.5) / NMEL) } }
    }

    /**
     * Precondition: re.size == NFFT, since the twiddle lookup assumes it; returns the power of
     * bins 0..n/2.
     */
    private fun fftPower(re: DoubleArray, im: DoubleArray): DoubleArray {
        // FFT itérative Cooley-Tukey en place ; seul re est permuté, im doit être nul en entrée.
        val n = re.size
        var j = 0
        // Bit-reversal permutation: j is incremented in reversed bit order and each pair is
        // swapped once (only when i < j).
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { re[i] = re[j].also { re[j] = re[i] } }
        }
        // Butterfly passes with block length doubling from 2 to n, each combining two halves with
        // twiddle e^(-2πik/len).
        var len = 2
        while (len <= n) {
            val step = n / len
            for (i in 0 until n step len) {
                for (k in 0 until len / 2) {
                    val wr = cosT[k * step]; val wi = -sinT[k * step]
                    val tr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi
                    val ti = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr
                    re[i + k + len / 2] = re[i + k] - tr; im[i + k + len / 2] = im[i + k] - ti
                    re[i + k] += tr; im[i + k] += ti
                }
            }
            len *= 2
        }
        val half = n / 2 + 1
        return DoubleArray(half) { k -> re[k] * re[k] + im[k] * im[k] }
    }

    /** MFCC de chaque trame du signal (NCEP coefficients par trame). */
    fun mfcc(x: FloatArray): Array<DoubleArray> {
        // Input shorter than one 400-sample window yields no frames.
        if (x.size < WIN) return emptyArray()
        // e.g. 16000 samples give (16000 - 400) / 160 + 1 = 98 frames.
        val nframes = (x.size - WIN) / HOP + 1
        val res = Array(nframes) { DoubleArray(0) }
        for (fr in 0 until nframes) {
            // The 400 windowed samples are zero-padded to 512 for the FFT.
            val re = DoubleArray(NFFT); val im = DoubleArray(NFFT)
            for (i in 0 until WIN) {
                // Pre-emphasis uses the previous sample of the whole signal, even across frame
                // boundaries; only the very first sample has none.
                val s = x[fr * HOP + i].toDouble() - (if (fr * HOP + i > 0) 0.97 * x[fr * HOP + i - 1] else 0.0)
                re[i] = s * hamming[i]
            }
            val p = fftPower(re, im)
            // Floor of 1e-10 keeps ln finite when a filter band has zero energy.
            val mel = DoubleArray(NMEL) { m -> ln(p.indices.sumOf { k -> p[k] * bank[m][k] } + 1e-10) }
            res[fr] = DoubleArray(NCEP) { c -> dct[c].indices.sumOf { k -> dct[c][k] * mel[k] } }
        }
        // Soustraction de la moyenne cepstrale (CMN)
        for (c in 0 until NCEP) {
            // Cepstral mean subtraction over the whole segment, so a constant channel offset
            // cancels out.
            val mean = res.sumOf { it[c] } / nframes
            for (fr in res.indices) res[fr][c] -= mean
        }
        return res
    }

    /** Distance DTW normalisée (bande de ±25 trames, au moins l'écart de longueur). */
    fun dtw(a: Array<DoubleArray>, b: Array<DoubleArray>): Double {
        // An empty side gives 9e9, which scores as no match.
        if (a.isEmpty() || b.isEmpty()) return 9e9
        // The band is at least the length difference, so the corner cell (n, m) stays reachable.
        val n = a.size; val m = b.size; val band = max(abs(n - m), 25)
        var prev = DoubleArray(m + 1) { 9e9 }; prev[0] = 0.0
        for (i in 1..n) {
            val cur = DoubleArray(m + 1) { 9e9 }
            for (j in max(1, i - band)..min(m, i + band)) {
                var d = 0.0
                for (k in a[i - 1].indices) { val v = a[i - 1][k] - b[j - 1][k]; d += v * v }
                d = sqrt(d)
                // Cost is Euclidean frame distance plus the cheapest of match, insertion or
                // deletion.
                cur[j] = d + minOf(prev[j], cur[j - 1], prev[j - 1])
            }
            prev = cur
        }
        // Dividing by n + m makes distances comparable across sequences of different lengths.
        return prev[m] / (n + m)
    }

    /** Score d'un segment contre un modèle : moyenne des 3 meilleures DTW. */
    fun score(m: Array<DoubleArray>, t: List<Array<DoubleArray>>): Double =
        t.map { dtw(m, it) }.sorted().take(3).let { if (it.isEmpty()) 9e9 else it.average() }

    /** Découpe les passages de voix d'un enregistrement entier (utilisé pour l'enrôlement). */
    fun segments(x: FloatArray): List<FloatArray> {
        // A trailing partial frame is ignored; fewer than 8 whole frames gives no segments.
        val nf = x.size / HOP
        if (nf < 8) return emptyList()
        val rms = DoubleArray(nf) { fr ->
            var s = 0.0
            for (i in 0 until HOP) { val v = x[fr * HOP + i]; s += v * v }
            sqrt(s / HOP)
        }
        // The loudest frame's RMS; e.g. a peak of 0.2 gives a threshold of 0.03.
        val peak = rms.maxOrNull() ?: 0.0
        val thr = maxOf(0.012, peak * 0.15)
        val out = mutableListOf<FloatArray>()
        var fr = 0
        while (fr < nf) {
            if (rms[fr] > thr) {
                // prolonge tant qu'une trame active suit dans les HANG trames
                var end = fr
                // end stops at the first frame that begins a run of HANG quiet frames, or at nf.
                while (end < nf && (0 until HANG).any { k -> end + k < nf && rms[end + k] > thr }) end++
                val len = end - fr
                // Segments starting within the first 4 frames or ending within the last 3 are
                // dropped, as are those outside 35..130 frames.
                if (fr > 3 && end < nf - 3 && len >= MIN_FRAMES && len <= MAX_FRAMES) {
                    // Adds 10 frames (100 ms) of context on each side, clipped to the recording.
                    val a = maxOf(0, (fr - 10) * HOP); val b = minOf(x.size, (end + 10) * HOP)
                    out.add(x.copyOfRange(a, b))
                }
                fr = end
            }
            fr++
        }
        return out
    }

    /** Enrôlement : garde les gabarits les plus proches des autres, calcule le seuil à partir
     *  des scores de chaque segment contre les gabarits (hors lui-même). */
    fun enroll(records: List<FloatArray>): Model? {
        // At least 6 usable segments are required across all records.
        val keep = records.flatMap { segments(it) }.map { mfcc(it) }.filter { it.isNotEmpty() }
        if (keep.size < 6) return null
        // Segments are ranked by mean DTW to every other segment; the ten lowest become templates.
        val templates = keep.indices.sortedBy { i ->
            keep.indices.filter { it != i }.map { j -> dtw(keep[i], keep[j]) }.average()
        }.take(MAX_TEMPLATES).map { keep[it] }
        // Identity comparison removes only a segment's own template; non-template segments are
        // scored against all of them.
        val selfScores = keep.map { s -> score(s, templates.filter { it !== s }) }.sorted()
        // Seuil : 85e centile des scores + marge, plafonné
        val p85 = selfScores[(selfScores.size * 85 / 100).coerceAtMost(selfScores.size - 1)]
        val threshold = minOf(MAX_THRESHOLD, p85 + 0.3)
        return Model(templates, threshold)
    }

    class Model(val templates: List<Array<DoubleArray>>, val threshold: Double) {
        fun json(): JSONObject {
            val arr = JSONArray()
            templates.forEach { t ->
                val ta = JSONArray()
                // Coefficients are truncated toward zero to two decimals before writing.
                t.forEach { f -> ta.put(JSONArray(f.map { (it * 100).toInt() / 100.0 })) }
                arr.put(ta)
            }
            return JSONObject().put("seuil", threshold).put("gabarits", arr)
        }
    }

    fun file(dir: File): File = File(dir, "voix_reveil.json")
    fun save(dir: File, m: Model) = file(dir).writeText(m.json().toString())
    /**
     * Any failure, such as a missing file or malformed JSON, gives null.
     */
    fun load(dir: File): Model? = try {
        val j = JSONObject(file(dir).readText())
        val ts = j.getJSONArray("gabarits")
        val templates = List(ts.length()) { i ->
            val ta = ts.getJSONArray(i)
            Array(ta.length()) { f -> val fa = ta.getJSONArray(f); DoubleArray(fa.length()) { k -> fa.getDouble(k) } }
        }
        Model(templates, j.getDouble("seuil"))
    } catch (e: Throwable) { null }

    // Segmentation : VAD simple + garde de durée
    private const val HANG = 15                // 150 ms de silence pour terminer
    const val MIN_FRAMES = 35                  // 350 ms mini
    const val MAX_FRAMES = 130                 // ~1,3 s maxi
    private const val MAX_THRESHOLD = 13.2     // plafond du seuil

    /**
     * n allows converting only the first n samples of a reused buffer.
     */
    fun floats(pcm: ShortArray, n: Int = pcm.size): FloatArray = FloatArray(n) { pcm[it] / 32768f }
    fun wavToFloats(b: ByteArray): FloatArray {
        val n = (b.size - 44) / 2
        // Skips the first 44 bytes and reads little-endian 16-bit samples, masking the low byte
        // and sign-extending the high one.
        return FloatArray(n) { i -> (((b[44 + i * 2].toInt() and 0xFF) or (b[45 + i * 2].toInt() shl 8)).toShort()) / 32768f }
    }

    /** VAD frame par frame → appelle [onSegment] à chaque fin d'élocution brève. */
    class Detector(private val onSegment: (FloatArray) -> Unit) {
        /**
         * 27200 samples; the largest accepted extract is (130 + 15 + 10) * 160 = 24800, so it
         * fits.
         */
        private val ring = FloatArray(RATE * 17 / 10)   // ~1,7 s d'historique audio
        private var pos = 0; private var filled = 0L
        private var pending = 0; private var sum = 0.0
        private var frame = 0; private var speech = 0; private var silence = 0
        private var noise = 0.004

        fun feed(s: ShortArray, n: Int) {
            for (i in 0 until n) {
                val v = s[i] / 32768f
                ring[pos] = v; pos = (pos + 1) % ring.size; filled++
                sum += v * v
                // A frame decision is made every HOP samples.
                if (++pending < HOP) continue
                pending = 0; val r = sqrt(sum / HOP); sum = 0.0
                // Speech means RMS above three times the tracked noise floor, and never below
                // 0.012.
                val thr = maxOf(0.012, noise * 3)
                val speaking = r > thr
                // The noise floor adapts only during non-speech frames, moving 2% toward each
                // frame's RMS.
                if (!speaking) noise += (r - noise) * 0.02   // suit le bruit ambiant
                // Short pauses count as speech once voice resumes, so speech covers the whole
                // utterance span.
                if (speaking) { speech += silence + 1; silence = 0 }
                else if (speech > 0 && ++silence >= HANG) { finish(); speech = 0; silence = 0 }
                // Keeps overlong speech above MAX_FRAMES so finish rejects it, without letting the
                // counter grow.
                if (speech > MAX_FRAMES + 15) { speech = MAX_FRAMES + 16 }   // plafonne le compteur de parole
            }
        }
        private fun finish() {
            if (speech < MIN_FRAMES || speech > MAX_FRAMES) return   // phrase trop courte ou longue
            // extrait depuis le début de la voix (10 trames d'avance) + la queue
            val total = (speech + silence + 10) * HOP
            val n = minOf(ring.size.toLong(), total.toLong()).toInt()
            // Takes the n newest samples ending at pos; adding 2 * ring.size keeps the index
            // non-negative.
            val out = FloatArray(n) { ring[(pos - n + it + ring.size * 2) % ring.size] }
            onSegment(out)
        }
    }
}
