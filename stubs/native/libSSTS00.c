/*
 * Stand-in for libSSTS00, the native side of com.ue.port.jni.TaskServer: the link between the
 * phone and the controlling PC tool.
 *
 * Init(port, host, libDir, version) listens on host:port and returns a handle (0 on failure).
 * One controller is served at a time; each frame it sends is handed to
 * TaskServer.SKADBCallBack(type, argNo, data, len, time) on the link's own thread.
 * PassCommand(handle, text) sends the text to the connected controller.
 * UnInit(handle) closes the controller and the listening socket, which frees the port.
 *
 * Frame layout (this stand-in's own), all integers little-endian:
 *   controller -> phone:  int32 type | int32 argNo | int64 time (ms) | int32 len | len bytes data
 *   phone -> controller:  int32 len | len bytes text (UTF-8)
 * The link itself reports a controller's coming and going as a type 1 event whose data is an
 * int32 state: 1 connected, 0 gone (not sent while UnInit closes the link).
 *
 * LINK: -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define MAX_SERVERS 8

struct server {
	int used;
	int listenFd;
	int clientFd;
	int stopping;
	jobject owner;
	pthread_t thread;
	pthread_mutex_t sendLock;
};

static JavaVM *javaVm = NULL;
static struct server servers[MAX_SERVERS];
static pthread_mutex_t tableLock = PTHREAD_MUTEX_INITIALIZER;

static int readFully(int fd, unsigned char *buf, size_t len) {
	size_t got = 0;
	while (got < len) {
		ssize_t n = recv(fd, buf + got, len - got, 0);
		if (n <= 0) {
			return -1;
		}
		got += (size_t) n;
	}
	return 0;
}

static int writeFully(int fd, const unsigned char *buf, size_t len) {
	size_t sent = 0;
	while (sent < len) {
		ssize_t n = send(fd, buf + sent, len - sent, MSG_NOSIGNAL);
		if (n <= 0) {
			return -1;
		}
		sent += (size_t) n;
	}
	return 0;
}

static uint32_t le32(const unsigned char *p) {
	return (uint32_t) p[0] | ((uint32_t) p[1] << 8) | ((uint32_t) p[2] << 16) | ((uint32_t) p[3] << 24);
}

static void callBack(JNIEnv *env, jobject owner, int type, int argNo, const unsigned char *data, int len, jlong time) {
	jclass cls = (*env)->GetObjectClass(env, owner);
	jmethodID mid = (*env)->GetMethodID(env, cls, "SKADBCallBack", "(II[BIJ)V");
	jbyteArray array = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
	(*env)->CallVoidMethod(env, owner, mid, type, argNo, array, len, time);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, array);
	(*env)->DeleteLocalRef(env, cls);
}

/* Serves one controller: reads its frames until it goes away. */
static void serveClient(JNIEnv *env, struct server *s, int fd) {
	unsigned char head[20];
	while (!s->stopping && 0 == readFully(fd, head, sizeof(head))) {
		int type = (int) le32(head);
		int argNo = (int) le32(head + 4);
		jlong time = (jlong) ((uint64_t) le32(head + 8) | ((uint64_t) le32(head + 12) << 32));
		int len = (int) le32(head + 16);
		if (len < 0) {
			break;
		}
		unsigned char *data = malloc(len > 0 ? len : 1);
		if (0 != readFully(fd, data, len)) {
			free(data);
			break;
		}
		callBack(env, s->owner, type, argNo, data, len, time);
		free(data);
	}
}

static void *serverLoop(void *arg) {
	struct server *s = arg;
	JNIEnv *env = NULL;
	(*javaVm)->AttachCurrentThreadAsDaemon(javaVm, (void **) &env, NULL);
	while (!s->stopping) {
		int fd = accept(s->listenFd, NULL, NULL);
		if (fd < 0) {
			break;
		}
		pthread_mutex_lock(&s->sendLock);
		s->clientFd = fd;
		pthread_mutex_unlock(&s->sendLock);
		unsigned char state[4] = { 1, 0, 0, 0 };
		callBack(env, s->owner, 1, 0, state, sizeof(state), 0);
		serveClient(env, s, fd);
		pthread_mutex_lock(&s->sendLock);
		s->clientFd = -1;
		close(fd);
		pthread_mutex_unlock(&s->sendLock);
		state[0] = 0;
		if (!s->stopping) {
			callBack(env, s->owner, 1, 0, state, sizeof(state), 0);
		}
	}
	(*javaVm)->DetachCurrentThread(javaVm);
	return NULL;
}

static struct server *lookup(jint handle) {
	if (handle < 1 || handle > MAX_SERVERS || !servers[handle - 1].used) {
		return NULL;
	}
	return &servers[handle - 1];
}

JNIEXPORT jint JNICALL Java_com_ue_port_jni_TaskServer_Init(JNIEnv *env, jobject thiz, jint port, jstring host, jstring libDir, jstring version) {
	struct sockaddr_in addr;
	if (NULL == host) {
		return 0;
	}
	const char *hostText = (*env)->GetStringUTFChars(env, host, NULL);
	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_port = htons((uint16_t) port);
	int valid = inet_pton(AF_INET, hostText, &addr.sin_addr);
	(*env)->ReleaseStringUTFChars(env, host, hostText);
	if (1 != valid) {
		return 0;
	}

	int fd = socket(AF_INET, SOCK_STREAM, 0);
	int on = 1;
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
	if (fd < 0 || 0 != bind(fd, (struct sockaddr *) &addr, sizeof(addr)) || 0 != listen(fd, 1)) {
		if (fd >= 0) {
			close(fd);
		}
		return 0;
	}

	(*env)->GetJavaVM(env, &javaVm);
	pthread_mutex_lock(&tableLock);
	int index = 0;
	while (index < MAX_SERVERS && servers[index].used) {
		index++;
	}
	if (index == MAX_SERVERS) {
		pthread_mutex_unlock(&tableLock);
		close(fd);
		return 0;
	}
	struct server *s = &servers[index];
	memset(s, 0, sizeof(*s));
	s->used = 1;
	s->listenFd = fd;
	s->clientFd = -1;
	s->owner = (*env)->NewGlobalRef(env, thiz);
	pthread_mutex_init(&s->sendLock, NULL);
	pthread_mutex_unlock(&tableLock);
	pthread_create(&s->thread, NULL, serverLoop, s);
	return index + 1;
}

JNIEXPORT jint JNICALL Java_com_ue_port_jni_TaskServer_UnInit(JNIEnv *env, jobject thiz, jint handle) {
	struct server *s = lookup(handle);
	if (NULL == s) {
		return -1;
	}
	s->stopping = 1;
	shutdown(s->listenFd, SHUT_RDWR);
	pthread_mutex_lock(&s->sendLock);
	if (s->clientFd >= 0) {
		shutdown(s->clientFd, SHUT_RDWR);
	}
	pthread_mutex_unlock(&s->sendLock);
	pthread_join(s->thread, NULL);
	close(s->listenFd);
	pthread_mutex_destroy(&s->sendLock);
	(*env)->DeleteGlobalRef(env, s->owner);
	pthread_mutex_lock(&tableLock);
	s->used = 0;
	pthread_mutex_unlock(&tableLock);
	return 0;
}

JNIEXPORT void JNICALL Java_com_ue_port_jni_TaskServer_PassCommand(JNIEnv *env, jobject thiz, jint handle, jstring text) {
	struct server *s = lookup(handle);
	if (NULL == s || NULL == text) {
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	uint32_t len = (uint32_t) strlen(chars);
	unsigned char head[4] = { len & 0xff, (len >> 8) & 0xff, (len >> 16) & 0xff, (len >> 24) & 0xff };
	pthread_mutex_lock(&s->sendLock);
	if (s->clientFd >= 0) {
		writeFully(s->clientFd, head, sizeof(head));
		writeFully(s->clientFd, (const unsigned char *) chars, len);
	}
	pthread_mutex_unlock(&s->sendLock);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}
