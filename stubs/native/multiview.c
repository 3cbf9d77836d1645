/*
 * Stand-in for the recorder maker's native decoder and renderer library (libmultiview.so, the
 * library named by MultiView.realLibraryName). The real one decodes H.264 and draws the video;
 * this one is plain: a frame with bytes counts as decoded, the renderer draws each view as a
 * black cell with its title, time and POS text through java.awt.Graphics, and the motion view
 * gets a picture made from the frame's bytes. Its audio codecs do the real work: IMA ADPCM
 * (164-byte blocks of 321 samples) and G.711 mu-law and A-law, to and from 16-bit PCM.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <string.h>

#define VIEWS 32
#define TEXT_LEN 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jchar titles[VIEWS][TEXT_LEN], times[VIEWS][TEXT_LEN], pos[VIEWS][TEXT_LEN];
static int titleLen[VIEWS], timeLen[VIEWS], posLen[VIEWS];
static int layout = 4, areaWidth = 0, areaHeight = 0, rift = 1, page = 0, border = 0;

/* ---------------------------------------------------------------- renderer */

static void setColor(JNIEnv *env, jobject g, const char *name)
{
	jclass colorClass = (*env)->FindClass(env, "java/awt/Color");
	jobject color = (*env)->GetStaticObjectField(env, colorClass,
		(*env)->GetStaticFieldID(env, colorClass, name, "Ljava/awt/Color;"));
	jclass gClass = (*env)->GetObjectClass(env, g);
	(*env)->CallVoidMethod(env, g, (*env)->GetMethodID(env, gClass, "setColor", "(Ljava/awt/Color;)V"), color);
}

static void rect(JNIEnv *env, jobject g, const char *method, int x, int y, int w, int h)
{
	jclass gClass = (*env)->GetObjectClass(env, g);
	(*env)->CallVoidMethod(env, g, (*env)->GetMethodID(env, gClass, method, "(IIII)V"), x, y, w, h);
}

static void text(JNIEnv *env, jobject g, const jchar *chars, int len, int x, int y)
{
	if (len <= 0)
		return;
	jclass gClass = (*env)->GetObjectClass(env, g);
	jstring s = (*env)->NewString(env, chars, len);
	(*env)->CallVoidMethod(env, g, (*env)->GetMethodID(env, gClass, "drawString", "(Ljava/lang/String;II)V"), s, x, y);
	(*env)->DeleteLocalRef(env, s);
}

/* draws one view's cell when that view is on the current page */
static void drawCell(JNIEnv *env, jobject g, int view)
{
	int index = view - page * layout;
	if (index < 0 || index >= layout || layout <= 0)
		return;
	int cols = (int)ceil(sqrt((double)layout));
	int rows = (layout + cols - 1) / cols;
	int w = (areaWidth - rift * (cols - 1)) / cols;
	int h = (areaHeight - rift * (rows - 1)) / rows;
	int x = (index % cols) * (w + rift);
	int y = (index / cols) * (h + rift);

	setColor(env, g, "BLACK");
	rect(env, g, "fillRect", x, y, w, h);
	setColor(env, g, "WHITE");
	text(env, g, titles[view], titleLen[view], x + 6, y + 16);
	text(env, g, times[view], timeLen[view], x + 6, y + 32);
	text(env, g, pos[view], posLen[view], x + 6, y + 48);
	if (view == border) {
		setColor(env, g, "YELLOW");
		rect(env, g, "drawRect", x, y, w - 1, h - 1);
	}
}

JNIEXPORT void JNICALL Java_com_selnelor_view_ImageRender_paint(JNIEnv *env, jobject self, jobject g)
{
	if (g == NULL)
		return;
	pthread_mutex_lock(&lock);
	setColor(env, g, "DARK_GRAY");
	rect(env, g, "fillRect", 0, 0, areaWidth, areaHeight);
	for (int view = 0; view < VIEWS; view++)
		drawCell(env, g, view);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_selnelor_view_ImageRender_drawChannel(JNIEnv *env, jobject self,
	jint view, jbyteArray data, jstring time, jboolean decoded)
{
	if (!decoded || view < 0 || view >= VIEWS)
		return;
	pthread_mutex_lock(&lock);
	/* the title is UTF-16LE up to the first NUL */
	int len = data ? (*env)->GetArrayLength(env, data) / 2 : 0;
	jbyte *bytes = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
	titleLen[view] = 0;
	for (int i = 0; i < len && i < TEXT_LEN; i++) {
		jchar c = (jchar)((bytes[2 * i] & 0xFF) | ((bytes[2 * i + 1] & 0xFF) << 8));
		if (c == 0)
			break;
		titles[view][titleLen[view]++] = c;
	}
	if (bytes)
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	timeLen[view] = 0;
	if (time) {
		timeLen[view] = (*env)->GetStringLength(env, time);
		if (timeLen[view] > TEXT_LEN)
			timeLen[view] = TEXT_LEN;
		(*env)->GetStringRegion(env, time, 0, timeLen[view], times[view]);
	}

	jclass cls = (*env)->GetObjectClass(env, self);
	jobject g = (*env)->CallObjectMethod(env, self,
		(*env)->GetMethodID(env, cls, "getGraphics", "()Ljava/awt/Graphics;"));
	if (g != NULL) {
		drawCell(env, g, view);
		jclass gClass = (*env)->GetObjectClass(env, g);
		(*env)->CallVoidMethod(env, g, (*env)->GetMethodID(env, gClass, "dispose", "()V"));
	}
	pthread_mutex_unlock(&lock);
}

static void repaint(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	(*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "repaint", "()V"));
}

JNIEXPORT void JNICALL Java_com_selnelor_view_ImageRender_setImageLayout(JNIEnv *env, jobject self,
	jint _layout, jint width, jint height, jint _rift, jint _page)
{
	pthread_mutex_lock(&lock);
	layout = _layout;
	areaWidth = width;
	areaHeight = height;
	rift = _rift;
	page = _page;
	pthread_mutex_unlock(&lock);
	repaint(env, self);
}

JNIEXPORT void JNICALL Java_com_selnelor_view_ImageRender_setImageBorder(JNIEnv *env, jobject self, jint view)
{
	border = view;
	repaint(env, self);
}

JNIEXPORT void JNICALL Java_com_selnelor_view_ImageRender_cleanView(JNIEnv *env, jobject self, jint maxPage, jint _page)
{
	pthread_mutex_lock(&lock);
	memset(titleLen, 0, sizeof(titleLen));
	memset(timeLen, 0, sizeof(timeLen));
	memset(posLen, 0, sizeof(posLen));
	pthread_mutex_unlock(&lock);
	repaint(env, self);
}

JNIEXPORT void JNICALL Java_com_selnelor_net_PARAStreamParser_setPosString(JNIEnv *env, jobject self,
	jint channel, jbyteArray data, jint size)
{
	if (channel < 0 || channel >= VIEWS)
		return;
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&lock);
	posLen[channel] = 0;
	for (int i = 0; i + 1 < size && posLen[channel] < TEXT_LEN; i += 2) {
		jchar c = (jchar)((bytes[i] & 0xFF) | ((bytes[i + 1] & 0xFF) << 8));
		if (c == 0)
			break;
		pos[channel][posLen[channel]++] = c;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

/* ---------------------------------------------------------------- video */

JNIEXPORT jint JNICALL Java_com_selnelor_decoder_VideoDecoder_nativeDecodeVideo(JNIEnv *env, jobject self,
	jbyteArray data, jint size, jint view, jint codec)
{
	return size > 0 ? 1 : 0;
}

#define MOTION_SIZE (704 * 576 * 2)

JNIEXPORT jint JNICALL Java_com_selnelor_decoder_VideoDecoder_nativeDecodeMotionVideo(JNIEnv *env, jobject self,
	jbyteArray data, jint size, jint view, jbyteArray out, jint codec)
{
	if (size <= 0)
		return 0;
	jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
	jbyte *pixels = (*env)->GetByteArrayElements(env, out, NULL);
	int outLen = (*env)->GetArrayLength(env, out);
	for (int i = 0; i < MOTION_SIZE && i < outLen; i++)
		pixels[i] = in[i % size];
	(*env)->ReleaseByteArrayElements(env, out, pixels, 0);
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	return 1;
}

/* ---------------------------------------------------------------- audio codecs */

static const int stepTable[89] = {
	7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
	50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
	337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
	2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
	15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
};
static const int indexTable[16] = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

#define ADPCM_BLOCK 164
#define ADPCM_SAMPLES 321

static int clamp(int v, int lo, int hi)
{
	return v < lo ? lo : (v > hi ? hi : v);
}

/* one step of IMA ADPCM: applies code to the predictor and step index */
static void adpcmStep(int code, int *predictor, int *index)
{
	int step = stepTable[*index];
	int diff = step >> 3;
	if (code & 4)
		diff += step;
	if (code & 2)
		diff += step >> 1;
	if (code & 1)
		diff += step >> 2;
	*predictor = clamp((code & 8) ? *predictor - diff : *predictor + diff, -32768, 32767);
	*index = clamp(*index + indexTable[code], 0, 88);
}

static void putSample(jbyte *out, int i, int sample)
{
	out[2 * i] = (jbyte)(sample & 0xFF);
	out[2 * i + 1] = (jbyte)((sample >> 8) & 0xFF);
}

static int adpcmDecode(const jbyte *in, jbyte *out)
{
	int predictor = (short)((in[0] & 0xFF) | ((in[1] & 0xFF) << 8));
	int index = clamp(in[2] & 0xFF, 0, 88);
	putSample(out, 0, predictor);
	for (int i = 0; i < ADPCM_BLOCK - 4; i++) {
		int b = in[4 + i] & 0xFF;
		adpcmStep(b & 0x0F, &predictor, &index);
		putSample(out, 1 + 2 * i, predictor);
		adpcmStep(b >> 4, &predictor, &index);
		putSample(out, 2 + 2 * i, predictor);
	}
	return ADPCM_SAMPLES * 2;
}

static int encoderIndex = 0;

static int adpcmEncodeSample(int sample, int *predictor, int *index)
{
	int step = stepTable[*index];
	int diff = sample - *predictor;
	int code = 0;
	if (diff < 0) {
		code = 8;
		diff = -diff;
	}
	if (diff >= step) {
		code |= 4;
		diff -= step;
	}
	if (diff >= step >> 1) {
		code |= 2;
		diff -= step >> 1;
	}
	if (diff >= step >> 2)
		code |= 1;
	adpcmStep(code, predictor, index);
	return code;
}

static int adpcmEncode(const jbyte *pcm, jbyte *out)
{
	int predictor = (short)((pcm[0] & 0xFF) | ((pcm[1] & 0xFF) << 8));
	int index = encoderIndex;
	out[0] = pcm[0];
	out[1] = pcm[1];
	out[2] = (jbyte)index;
	out[3] = 0;
	for (int i = 0; i < ADPCM_BLOCK - 4; i++) {
		int s1 = (short)((pcm[2 + 4 * i] & 0xFF) | ((pcm[3 + 4 * i] & 0xFF) << 8));
		int s2 = (short)((pcm[4 + 4 * i] & 0xFF) | ((pcm[5 + 4 * i] & 0xFF) << 8));
		int low = adpcmEncodeSample(s1, &predictor, &index);
		int high = adpcmEncodeSample(s2, &predictor, &index);
		out[4 + i] = (jbyte)(low | (high << 4));
	}
	encoderIndex = index;
	return ADPCM_BLOCK;
}

static int ulawDecode(int u)
{
	u = ~u & 0xFF;
	int t = ((u & 0x0F) << 3) + 0x84;
	t <<= (u & 0x70) >> 4;
	return (u & 0x80) ? 0x84 - t : t - 0x84;
}

static int alawDecode(int a)
{
	a ^= 0x55;
	int t = (a & 0x0F) << 4;
	int seg = (a & 0x70) >> 4;
	if (seg == 0)
		t += 8;
	else
		t = (t + 0x108) << (seg - 1);
	return (a & 0x80) ? t : -t;
}

static int ulawEncode(int sample)
{
	int sign = 0;
	if (sample < 0) {
		sample = -sample;
		sign = 0x80;
	}
	sample = clamp(sample, 0, 32635) + 0x84;
	int exponent = 7;
	for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1)
		exponent--;
	int mantissa = (sample >> (exponent + 3)) & 0x0F;
	return ~(sign | (exponent << 4) | mantissa) & 0xFF;
}

JNIEXPORT jint JNICALL Java_com_selnelor_decoder_AudioDecoder_nativeDecodeAudio(JNIEnv *env, jobject self,
	jbyteArray inArray, jint balign, jbyteArray outArray, jint codec, jint size)
{
	int isAdpcm = codec == 2 || codec == 3 || codec == 0x20 || codec == 0x21;
	int isUlaw = codec == 5 || codec == 0x30 || codec == 0x34 || codec == 0x35;
	if (!isAdpcm && !isUlaw && codec != 0x31)
		return 0;
	int inLen = (*env)->GetArrayLength(env, inArray);
	int outLen = (*env)->GetArrayLength(env, outArray);
	jbyte *in = (*env)->GetByteArrayElements(env, inArray, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, outArray, NULL);
	int written = 0;
	if (isAdpcm) {
		if (inLen >= ADPCM_BLOCK && outLen >= ADPCM_SAMPLES * 2)
			written = adpcmDecode(in, out);
	} else {
		for (int i = 0; i < size && i < inLen && 2 * i + 1 < outLen; i++) {
			putSample(out, i, isUlaw ? ulawDecode(in[i] & 0xFF) : alawDecode(in[i] & 0xFF));
			written += 2;
		}
	}
	(*env)->ReleaseByteArrayElements(env, outArray, out, 0);
	(*env)->ReleaseByteArrayElements(env, inArray, in, JNI_ABORT);
	return written;
}

JNIEXPORT jint JNICALL Java_com_selnelor_encoder_AudioEncoder_nativeEncodeAudio(JNIEnv *env, jobject self,
	jbyteArray pcmArray, jint rawSize, jbyteArray outArray, jint codecType)
{
	int pcmLen = (*env)->GetArrayLength(env, pcmArray);
	int outLen = (*env)->GetArrayLength(env, outArray);
	jbyte *pcm = (*env)->GetByteArrayElements(env, pcmArray, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, outArray, NULL);
	int written = 0;
	if (codecType == 0) {
		if (pcmLen >= ADPCM_SAMPLES * 2 && outLen >= ADPCM_BLOCK)
			written = adpcmEncode(pcm, out);
	} else if (codecType == 1 || codecType == 2) {
		for (int i = 0; 2 * i + 1 < rawSize && 2 * i + 1 < pcmLen && i < outLen; i++) {
			out[i] = (jbyte)ulawEncode((short)((pcm[2 * i] & 0xFF) | ((pcm[2 * i + 1] & 0xFF) << 8)));
			written++;
		}
	}
	(*env)->ReleaseByteArrayElements(env, outArray, out, 0);
	(*env)->ReleaseByteArrayElements(env, pcmArray, pcm, JNI_ABORT);
	return written;
}
