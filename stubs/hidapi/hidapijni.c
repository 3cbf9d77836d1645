/*
 * Stand-in for the EKB200 USB gamepad behind the com.codeminders:hidapi 1.1 classes
 * (libhidapijni.so, loaded by Ekb200 as "hidapijni"). No gamepad is plugged in here: the one
 * device it lists, a "16-Button gamepad", reads its 5-byte input reports (two stick axes, the
 * zoom axis, two button bytes) from the file or named pipe named by EKB200_DEVICE. Each read
 * returns the next report and waits at the end, as a device waits for the next press. Without
 * that variable or file no device is listed.
 */
#include <fcntl.h>
#include <jni.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <unistd.h>

#define REPORT_SIZE 5

static const char *devicePath(void)
{
	struct stat st;
	const char *path = getenv("EKB200_DEVICE");
	return (path != NULL && stat(path, &st) == 0) ? path : NULL;
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDManager_init(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDManager_release(JNIEnv *env, jobject self)
{
}

static void setString(JNIEnv *env, jclass cls, jobject obj, const char *name, const char *value)
{
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"),
		(*env)->NewStringUTF(env, value));
}

JNIEXPORT jobjectArray JNICALL Java_com_codeminders_hidapi_HIDManager_listDevices(JNIEnv *env, jobject self)
{
	jclass infoClass = (*env)->FindClass(env, "com/codeminders/hidapi/HIDDeviceInfo");
	const char *path = devicePath();
	jobjectArray devices = (*env)->NewObjectArray(env, path ? 1 : 0, infoClass, NULL);
	if (path == NULL)
		return devices;
	jobject info = (*env)->NewObject(env, infoClass, (*env)->GetMethodID(env, infoClass, "<init>", "()V"));
	setString(env, infoClass, info, "path", path);
	setString(env, infoClass, info, "manufacturer_string", "EKB200");
	setString(env, infoClass, info, "product_string", "EKB200 16-Button gamepad");
	setString(env, infoClass, info, "serial_number", "0");
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, infoClass, "vendor_id", "I"), 0x0079);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, infoClass, "product_id", "I"), 0x0006);
	(*env)->SetObjectArrayElement(env, devices, 0, info);
	return devices;
}

static void throwIO(JNIEnv *env, const char *message)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

JNIEXPORT jobject JNICALL Java_com_codeminders_hidapi_HIDDeviceInfo_open(JNIEnv *env, jobject self)
{
	jclass infoClass = (*env)->GetObjectClass(env, self);
	jstring path = (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, infoClass, "path", "Ljava/lang/String;"));
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(cpath, O_RDONLY | O_NONBLOCK);
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (fd < 0) {
		throwIO(env, "cannot open the gamepad");
		return NULL;
	}
	jclass deviceClass = (*env)->FindClass(env, "com/codeminders/hidapi/HIDDevice");
	return (*env)->NewObject(env, deviceClass, (*env)->GetMethodID(env, deviceClass, "<init>", "(J)V"), (jlong)fd + 1);
}

static int deviceFd(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	return (int)(*env)->GetLongField(env, self, (*env)->GetFieldID(env, cls, "peer", "J")) - 1;
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDDevice_enableBlocking(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL Java_com_codeminders_hidapi_HIDDevice_read(JNIEnv *env, jobject self, jbyteArray buf)
{
	int fd = deviceFd(env, self);
	if (fd < 0) {
		throwIO(env, "the gamepad is closed");
		return 0;
	}
	jbyte report[REPORT_SIZE];
	int got = 0;
	while (got < REPORT_SIZE) {
		ssize_t n = read(fd, report + got, REPORT_SIZE - got);
		if (n > 0)
			got += n;
		else
			usleep(50000);
	}
	(*env)->SetByteArrayRegion(env, buf, 0, REPORT_SIZE, report);
	return REPORT_SIZE;
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDDevice_close(JNIEnv *env, jobject self)
{
	int fd = deviceFd(env, self);
	if (fd >= 0)
		close(fd);
	jclass cls = (*env)->GetObjectClass(env, self);
	(*env)->SetLongField(env, self, (*env)->GetFieldID(env, cls, "peer", "J"), 0);
}
