/*
 * Stand-in for the PDF renderer library libkingroutereader.so: implements the natives that
 * com.lanvero.ereader.pdf.codec.impl.PdfDocument and PdfPage declare, handing on to Debian's
 * poppler-glib (open, page count, page size, render a slice of a page into ARGB pixels).
 * Handles are the PopplerDocument / PopplerPage pointers; 0 means failure.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <poppler.h>
#include <cairo.h>

/* poppler objects of one document are not shared across threads safely: one lock for all */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jlong JNICALL
Java_com_lanvero_ereader_pdf_codec_impl_PdfDocument_open(JNIEnv *env, jclass cls,
		jstring fileName, jstring password)
{
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	const char *pass = password ? (*env)->GetStringUTFChars(env, password, NULL) : NULL;
	PopplerDocument *doc = NULL;
	gchar *uri = g_filename_to_uri(path, NULL, NULL);
	if (uri) {
		pthread_mutex_lock(&lock);
		doc = poppler_document_new_from_file(uri, pass && *pass ? pass : NULL, NULL);
		pthread_mutex_unlock(&lock);
		g_free(uri);
	}
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	if (pass)
		(*env)->ReleaseStringUTFChars(env, password, pass);
	return (jlong) (intptr_t) doc;
}

JNIEXPORT jint JNICALL
Java_com_lanvero_ereader_pdf_codec_impl_PdfDocument_getPageCount(JNIEnv *env, jclass cls,
		jlong handle)
{
	int n;
	pthread_mutex_lock(&lock);
	n = poppler_document_get_n_pages((PopplerDocument *) (intptr_t) handle);
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT void JNICALL
Java_com_lanvero_ereader_pdf_codec_impl_PdfDocument_free(JNIEnv *env, jclass cls, jlong handle)
{
	pthread_mutex_lock(&lock);
	g_object_unref((PopplerDocument *) (intptr_t) handle);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL
Java_com_lanvero_ereader_pdf_codec_impl_PdfPage_open(JNIEnv *env, jclass cls, jlong docHandle,
		jint pageIndex)
{
	PopplerDocument *doc = (PopplerDocument *) (intptr_t) docHandle;
	PopplerPage *page = NULL;
	pthread_mutex_lock(&lock);
	if (pageIndex >= 0 && pageIndex < poppler_document_get_n_pages(doc))
		page = poppler_document_get_page(doc, pageIndex);
	pthread_mutex_unlock(&lock);
	return (jlong) (intptr_t) page;
}

JNIEXPORT void JNICALL
Java_com_lanvero_ereader_pdf_codec_impl_PdfPage_getSize(JNIEnv *env, jclass cls, jlong handle,
		jfloatArray size)
{
	double w, h;
	jfloat s[2];
	pthread_mutex_lock(&lock);
	poppler_page_get_size((PopplerPage *) (intptr_t) handle, &w, &h);
	pthread_mutex_unlock(&lock);
	s[0] = (jfloat) w;
	s[1] = (jfloat) h;
	(*env)->SetFloatArrayRegion(env, size, 0, 2, s);
}

/*
 * Draws the page scaled to pageWidth x pageHeight on white and copies the w x h part at
 * left,top into pixels as ARGB ints (cairo's ARGB32 is native-endian ARGB, opaque here).
 */
JNIEXPORT void JNICALL
Java_com_lanvero_ereader_pdf_codec_impl_PdfPage_render(JNIEnv *env, jclass cls, jlong handle,
		jint pageWidth, jint pageHeight, jint left, jint top, jint w, jint h, jintArray pixels)
{
	PopplerPage *page = (PopplerPage *) (intptr_t) handle;
	cairo_surface_t *surface = cairo_image_surface_create(CAIRO_FORMAT_ARGB32, w, h);
	cairo_t *cr = cairo_create(surface);
	double pw, ph;
	int y, stride;
	unsigned char *data;

	cairo_set_source_rgb(cr, 1, 1, 1);
	cairo_paint(cr);
	pthread_mutex_lock(&lock);
	poppler_page_get_size(page, &pw, &ph);
	cairo_translate(cr, -left, -top);
	cairo_scale(cr, pageWidth / pw, pageHeight / ph);
	poppler_page_render(page, cr);
	pthread_mutex_unlock(&lock);
	cairo_destroy(cr);
	cairo_surface_flush(surface);

	data = cairo_image_surface_get_data(surface);
	stride = cairo_image_surface_get_stride(surface);
	for (y = 0; y < h; y++)
		(*env)->SetIntArrayRegion(env, pixels, y * w, w, (const jint *) (data + y * stride));
	cairo_surface_destroy(surface);
}

JNIEXPORT void JNICALL
Java_com_lanvero_ereader_pdf_codec_impl_PdfPage_free(JNIEnv *env, jclass cls, jlong handle)
{
	pthread_mutex_lock(&lock);
	g_object_unref((PopplerPage *) (intptr_t) handle);
	pthread_mutex_unlock(&lock);
}
