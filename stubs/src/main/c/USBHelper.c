/*
 * Stand-in for the native library "USBHelper" (libUSBHelper.so), the terminal
 * maker's USB driver that com.solralio.javapos.usb.VUSBJNIWrapper loads with
 * System.loadLibrary("USBHelper"). The real driver cannot be had, so this
 * plain JNI library carries the bytes to and from a serial port instead of a
 * USB device: the terminal stand-in serves the other end of a pseudo-terminal
 * pair, and it sees the same frames as on a serial line (STX payload ETX LRC,
 * single ACK/NAK/EOT bytes, no 2-byte length prefix).
 *
 * The port: Java system property VF_USB_PORT, else environment variable
 * VF_USB_PORT, else /dev/ttyVF0. The vendor and product IDs given to open()
 * are not used.
 *
 * Written from the Java callers (usb/VUSBPort, VUSBInput, VUSBOutput,
 * VUSBReadThread): they ignore the results of initialize, open, close,
 * deinitialize and writeNoAckNak; getDataLen returns the bytes waiting;
 * getData returns the bytes copied (0 when none, -1 when the port is not
 * open) and must not block, since the read thread polls it.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *          -o target/native/libUSBHelper.so stubs/src/main/c/USBHelper.c
 * Run with -Djava.library.path=target/native.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

#define FN(name) Java_com_solralio_javapos_usb_VUSBJNIWrapper_##name

static int fd = -1;
static int mode = 0;

/* The port name: system property VF_USB_PORT, environment VF_USB_PORT, or /dev/ttyVF0. */
static void port_name(JNIEnv *env, char *buf, size_t size)
{
    const char *s;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring val = (jstring)(*env)->CallStaticObjectMethod(env, sys, get,
                                                          (*env)->NewStringUTF(env, "VF_USB_PORT"));
    if (val != NULL) {
        s = (*env)->GetStringUTFChars(env, val, NULL);
        snprintf(buf, size, "%s", s);
        (*env)->ReleaseStringUTFChars(env, val, s);
        return;
    }
    s = getenv("VF_USB_PORT");
    snprintf(buf, size, "%s", (s != NULL && *s != '\0') ? s : "/dev/ttyVF0");
}

JNIEXPORT jint JNICALL FN(initialize)(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL FN(open)(JNIEnv *env, jobject self, jint vid, jint pid)
{
    char name[512];
    struct termios tio;

    if (fd >= 0) {
        close(fd);
        fd = -1;
    }
    port_name(env, name, sizeof name);
    fd = open(name, O_RDWR | O_NOCTTY);
    if (fd < 0) {
        fprintf(stderr, "USBHelper stand-in: cannot open %s: %s\n", name, strerror(errno));
        return -1;
    }
    /* Raw bytes; a read returns at once with what is there (VMIN 0, VTIME 0). */
    if (tcgetattr(fd, &tio) == 0) {
        cfmakeraw(&tio);
        cfsetispeed(&tio, B9600);
        cfsetospeed(&tio, B9600);
        tio.c_cflag |= CLOCAL | CREAD;
        tio.c_cc[VMIN] = 0;
        tio.c_cc[VTIME] = 0;
        tcsetattr(fd, TCSANOW, &tio);
    }
    return 0;
}

/* Writes all length bytes; returns the count written, or -1. */
static jint write_all(JNIEnv *env, jbyteArray data, jint length)
{
    jbyte *bytes;
    jint done = 0;

    if (fd < 0 || data == NULL)
        return -1;
    if (length > (*env)->GetArrayLength(env, data))
        length = (*env)->GetArrayLength(env, data);
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    while (done < length) {
        ssize_t n = write(fd, bytes + done, length - done);
        if (n < 0) {
            if (errno == EINTR)
                continue;
            break;
        }
        done += n;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return done < length ? -1 : done;
}

JNIEXPORT jint JNICALL FN(write)(JNIEnv *env, jobject self, jbyteArray data, jint length)
{
    return write_all(env, data, length);
}

JNIEXPORT jint JNICALL FN(writeNoAckNak)(JNIEnv *env, jobject self, jbyteArray data, jint length)
{
    return write_all(env, data, length);
}

JNIEXPORT void JNICALL FN(setAsyncMode)(JNIEnv *env, jobject self, jint open_flag)
{
    mode = open_flag;
}

JNIEXPORT jint JNICALL FN(getMode)(JNIEnv *env, jobject self)
{
    return mode;
}

JNIEXPORT jint JNICALL FN(getDataLen)(JNIEnv *env, jobject self)
{
    int n = 0;

    if (fd < 0 || ioctl(fd, FIONREAD, &n) < 0)
        return 0;
    return n;
}

JNIEXPORT jint JNICALL FN(getData)(JNIEnv *env, jobject self, jbyteArray data, jint max)
{
    jbyte buf[4096];
    ssize_t n;

    if (fd < 0 || data == NULL)
        return -1;
    if (max > (*env)->GetArrayLength(env, data))
        max = (*env)->GetArrayLength(env, data);
    if (max > (jint)sizeof buf)
        max = sizeof buf;
    if (max <= 0)
        return 0;
    n = read(fd, buf, max);
    if (n <= 0)
        return 0;
    (*env)->SetByteArrayRegion(env, data, 0, (jsize)n, buf);
    return (jint)n;
}

/* Not called by the Java side; nothing to do. */
JNIEXPORT void JNICALL FN(dataEvent)(JNIEnv *env, jobject self, jbyteArray data, jint length)
{
}

JNIEXPORT jint JNICALL FN(close)(JNIEnv *env, jobject self)
{
    if (fd >= 0) {
        close(fd);
        fd = -1;
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(deinitialize)(JNIEnv *env, jobject self)
{
    return 0;
}
