/*
 * Stand-in for the device's DRM agent: libdrm_yhm.so, the JNI natives of
 * com.calladex.drm2Android. It is a plain stand-in, not the real agent: nothing is encrypted.
 *
 * A book bound to a device is a file whose first line is "XHE1 <deviceId>\n", followed by the
 * book's own bytes. The agent remembers the device id given to Init_agent; EDO_DRMfopen opens a
 * file only when its bound id is that id, and EDO_DRMfread/fseek/ftell then work on the bytes
 * after the first line. One agent per process, as the callers use it.
 *
 * Codes: 0 SUCCESS, 1 OPENFILE_FAILED, 3 AUTHENTICATION_FAILED.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define AGENT_VERSION "XHE1-STANDIN-1.0"
#define MAX_HEADER 512

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char agent_id[MAX_HEADER];
static FILE *cur;          /* the book opened by EDO_DRMfopen */
static long data_start;    /* offset of the book's bytes in cur */

/*
 * Reads the first line of f. When it is "XHE1 <id>\n", puts <id> in id and returns the offset of
 * the bytes after it; else returns -1. f is left at that offset.
 */
static long read_header(FILE *f, char *id, size_t size)
{
	char line[MAX_HEADER];
	size_t n;

	if (fgets(line, sizeof line, f) == NULL || strncmp(line, "XHE1 ", 5) != 0)
		return -1;
	n = strlen(line);
	if (n == 0 || line[n - 1] != '\n')
		return -1;
	line[--n] = '\0';
	if (n > 0 && line[n - 1] == '\r')
		line[--n] = '\0';
	snprintf(id, size, "%s", line + 5);
	return ftell(f);
}

static char *dup_string(JNIEnv *env, jstring s)
{
	const char *c;
	char *copy;

	if (s == NULL)
		return NULL;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c == NULL)
		return NULL;
	copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

static jbyteArray to_bytes(JNIEnv *env, const char *data, jsize len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	if (a != NULL && len > 0)
		(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) data);
	return a;
}

static void close_cur(void)
{
	if (cur != NULL) {
		fclose(cur);
		cur = NULL;
	}
	data_start = 0;
}

/* Remembers the device id; 0 when filename can be read, else 1. */
JNIEXPORT jint JNICALL Java_com_calladex_drm2Android_Init_1agent(JNIEnv *env, jobject self,
		jstring devID, jstring devVersion, jstring filename, jstring corename)
{
	char *id = dup_string(env, devID);
	char *path = dup_string(env, filename);
	FILE *f = path != NULL ? fopen(path, "rb") : NULL;

	pthread_mutex_lock(&lock);
	close_cur();
	snprintf(agent_id, sizeof agent_id, "%s", id != NULL ? id : "");
	pthread_mutex_unlock(&lock);
	if (f != NULL)
		fclose(f);
	free(id);
	free(path);
	return f != NULL ? 0 : 1;
}

JNIEXPORT void JNICALL Java_com_calladex_drm2Android_Free_1agent(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	close_cur();
	agent_id[0] = '\0';
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_calladex_drm2Android_Init_1saveAgent(JNIEnv *env, jobject self,
		jstring corePath)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_calladex_drm2Android_Free_1saveAgent(JNIEnv *env, jobject self)
{
}

/* The id file srcfile is bound to, or srcfile itself when it is no bound file. */
JNIEXPORT jbyteArray JNICALL Java_com_calladex_drm2Android_GetBinedDeviceID(JNIEnv *env,
		jobject self, jstring srcfile)
{
	char id[MAX_HEADER];
	char *s = dup_string(env, srcfile);
	FILE *f = s != NULL ? fopen(s, "rb") : NULL;
	jbyteArray result;

	if (f != NULL && read_header(f, id, sizeof id) >= 0)
		result = to_bytes(env, id, strlen(id));
	else
		result = to_bytes(env, s, s != NULL ? strlen(s) : 0);
	if (f != NULL)
		fclose(f);
	free(s);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_calladex_drm2Android_DRM_1GetClientAgentVersion(
		JNIEnv *env, jobject self)
{
	return to_bytes(env, AGENT_VERSION, strlen(AGENT_VERSION));
}

/* 0 when the file is bound to the agent's device id; 1 when it can't be read; else 3. */
JNIEXPORT jint JNICALL Java_com_calladex_drm2Android_EDO_1DRMfopen(JNIEnv *env, jobject self,
		jstring fileName, jstring mode)
{
	char id[MAX_HEADER];
	char *path = dup_string(env, fileName);
	FILE *f = path != NULL ? fopen(path, "rb") : NULL;
	long start;
	jint code;

	free(path);
	if (f == NULL)
		return 1;
	start = read_header(f, id, sizeof id);
	pthread_mutex_lock(&lock);
	close_cur();
	if (start >= 0 && agent_id[0] != '\0' && strcmp(id, agent_id) == 0) {
		cur = f;
		data_start = start;
		code = 0;
	} else {
		fclose(f);
		code = 3;
	}
	pthread_mutex_unlock(&lock);
	return code;
}

JNIEXPORT jint JNICALL Java_com_calladex_drm2Android_EDO_1DRMfclose(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	close_cur();
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Position in the book's bytes, or -1 when no book is open. */
JNIEXPORT jint JNICALL Java_com_calladex_drm2Android_EDO_1DRMftell(JNIEnv *env, jobject self)
{
	jint pos = -1;

	pthread_mutex_lock(&lock);
	if (cur != NULL)
		pos = (jint) (ftell(cur) - data_start);
	pthread_mutex_unlock(&lock);
	return pos;
}

/* where: 0 from the start of the book's bytes, 1 from the position, 2 from the end. 0 or -1. */
JNIEXPORT jint JNICALL Java_com_calladex_drm2Android_EDO_1DRMfseek(JNIEnv *env, jobject self,
		jint offset, jint where)
{
	long target = -1, end;
	jint code = -1;

	pthread_mutex_lock(&lock);
	if (cur != NULL) {
		long pos = ftell(cur);
		fseek(cur, 0, SEEK_END);
		end = ftell(cur);
		if (where == 0)
			target = data_start + offset;
		else if (where == 1)
			target = pos + offset;
		else if (where == 2)
			target = end + offset;
		if (target >= data_start && fseek(cur, target, SEEK_SET) == 0)
			code = 0;
		else
			fseek(cur, pos, SEEK_SET);
	}
	pthread_mutex_unlock(&lock);
	return code;
}

/* Up to bleng * count of the book's next bytes; an empty array at the end or with no book open. */
JNIEXPORT jbyteArray JNICALL Java_com_calladex_drm2Android_EDO_1DRMfread(JNIEnv *env,
		jobject self, jint bleng, jint count)
{
	size_t want = 0, got = 0;
	char *buf = NULL;
	jbyteArray result;

	if (bleng > 0 && count > 0 && (long long) bleng * count <= 64 * 1024 * 1024)
		want = (size_t) bleng * (size_t) count;
	pthread_mutex_lock(&lock);
	if (cur != NULL && want > 0 && (buf = malloc(want)) != NULL)
		got = fread(buf, 1, want, cur);
	pthread_mutex_unlock(&lock);
	result = to_bytes(env, buf, (jsize) got);
	free(buf);
	return result;
}

/* Keeps a readable Source in place (copied to Desc when Desc differs): 0, else 1. */
JNIEXPORT jint JNICALL Java_com_calladex_drm2Android_EDO_1DRMSaveFile(JNIEnv *env, jobject self,
		jstring Source, jstring Desc)
{
	char *src = dup_string(env, Source);
	char *dst = dup_string(env, Desc);
	FILE *in = src != NULL ? fopen(src, "rb") : NULL;
	FILE *out;
	char buf[8192];
	size_t n;
	jint code = 1;

	if (in != NULL) {
		if (dst == NULL || strcmp(src, dst) == 0) {
			code = 0;
		} else if ((out = fopen(dst, "wb")) != NULL) {
			code = 0;
			while ((n = fread(buf, 1, sizeof buf, in)) > 0)
				if (fwrite(buf, 1, n, out) != n)
					code = 1;
			if (ferror(in) || fclose(out) != 0)
				code = 1;
		}
		fclose(in);
	}
	free(src);
	free(dst);
	return code;
}

/* Type of a bound file's book bytes: 1 PDF, 2 EPUB (zip), 0 text, -1 unreadable or not bound. */
JNIEXPORT jint JNICALL Java_com_calladex_drm2Android_EDO_1DRMGetFileType(JNIEnv *env,
		jobject self, jstring filenames)
{
	char id[MAX_HEADER];
	unsigned char magic[4];
	char *path = dup_string(env, filenames);
	FILE *f = path != NULL ? fopen(path, "rb") : NULL;
	size_t n;
	jint type = -1;

	free(path);
	if (f == NULL)
		return -1;
	if (read_header(f, id, sizeof id) >= 0) {
		n = fread(magic, 1, sizeof magic, f);
		if (n == 4 && memcmp(magic, "%PDF", 4) == 0)
			type = 1;
		else if (n >= 2 && magic[0] == 'P' && magic[1] == 'K')
			type = 2;
		else
			type = 0;
	}
	fclose(f);
	return type;
}
