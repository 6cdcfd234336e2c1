/*
 * Stand-in for the maker's native report-service library "winface".
 *
 * lantevia.Service binds to the maker's native library through JNI (System.loadLibrary("winface")).
 * That library is the maker's own and cannot be had, so this plain stand-in lets the class load and
 * its four native calls run:
 *   OpenReportService(String)    opens a service: returns a new non-zero handle and counts it active
 *   CloseReportService(long)     closes an open handle and uncounts it (unknown handles are ignored)
 *   GetActiveServices()          the number of open services
 *   func(long, String, String)   answers from its arguments: "<handle>:<name>:<value>"
 * It does no reporting of any kind.
 *
 * Build (Linux): gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libwinface.so winface.c
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jlong next_handle = 1;
static jlong *open_handles = NULL;
static int open_count = 0;
static int open_capacity = 0;

JNIEXPORT jlong JNICALL Java_lantevia_Service_OpenReportService(JNIEnv *env, jobject self, jstring name)
{
	jlong handle = 0;
	(void) env;
	(void) self;
	(void) name;
	pthread_mutex_lock(&lock);
	if (open_count == open_capacity) {
		int capacity = open_capacity == 0 ? 16 : open_capacity * 2;
		jlong *grown = realloc(open_handles, (size_t) capacity * sizeof(jlong));
		if (grown != NULL) {
			open_handles = grown;
			open_capacity = capacity;
		}
	}
	if (open_count < open_capacity) {
		handle = next_handle++;
		open_handles[open_count++] = handle;
	}
	pthread_mutex_unlock(&lock);
	return handle;
}

JNIEXPORT void JNICALL Java_lantevia_Service_CloseReportService(JNIEnv *env, jobject self, jlong handle)
{
	int i;
	(void) env;
	(void) self;
	pthread_mutex_lock(&lock);
	for (i = 0; i < open_count; i++) {
		if (open_handles[i] == handle) {
			open_handles[i] = open_handles[open_count - 1];
			open_count--;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_lantevia_Service_GetActiveServices(JNIEnv *env, jobject self)
{
	jint count;
	(void) env;
	(void) self;
	pthread_mutex_lock(&lock);
	count = (jint) open_count;
	pthread_mutex_unlock(&lock);
	return count;
}

JNIEXPORT jstring JNICALL Java_lantevia_Service_func(JNIEnv *env, jobject self, jlong handle, jstring name, jstring value)
{
	const char *name_chars = name != NULL ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
	const char *value_chars = value != NULL ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	const char *n = name_chars != NULL ? name_chars : "";
	const char *v = value_chars != NULL ? value_chars : "";
	size_t size = strlen(n) + strlen(v) + 32;
	char *answer = malloc(size);
	jstring result = NULL;
	(void) self;
	if (answer != NULL) {
		snprintf(answer, size, "%lld:%s:%s", (long long) handle, n, v);
		result = (*env)->NewStringUTF(env, answer);
		free(answer);
	}
	if (name_chars != NULL) {
		(*env)->ReleaseStringUTFChars(env, name, name_chars);
	}
	if (value_chars != NULL) {
		(*env)->ReleaseStringUTFChars(env, value, value_chars);
	}
	return result;
}
