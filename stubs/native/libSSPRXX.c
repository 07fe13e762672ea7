/*
 * Stand-in for libSSPRXX, the native side of com.ue.port.jni.KZMQ: a ZeroMQ link between the app
 * and the task engine, handed on to Debian's libzmq.
 *
 * CreateClient(port, host) connects a DEALER socket to tcp://host:port and returns a handle
 * (0 on failure). CreateServer(port, host) binds one there instead (the engine's end).
 * Each message that arrives goes to KZMQ.ZMQMessageCallBack(handle, bytes) on the link's own
 * thread. SendMsg(bytes, len, handle) sends the first len bytes (the callers pass the length
 * second and the handle third). Close(handle) closes the link.
 *
 * Only the link's own thread touches its network socket: SendMsg hands the bytes over an
 * inproc pipe, which that thread forwards.
 *
 * LINK: -lzmq -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zmq.h>

#define MAX_LINKS 16

struct link {
	int used;
	int stopping;
	void *sock;
	void *pipeIn;
	void *pipeOut;
	jobject owner;
	pthread_t thread;
	pthread_mutex_t sendLock;
};

static JavaVM *javaVm = NULL;
static void *context = NULL;
static struct link links[MAX_LINKS];
static pthread_mutex_t tableLock = PTHREAD_MUTEX_INITIALIZER;

static void callBack(JNIEnv *env, struct link *l, int handle, zmq_msg_t *msg) {
	int len = (int) zmq_msg_size(msg);
	jclass cls = (*env)->GetObjectClass(env, l->owner);
	jmethodID mid = (*env)->GetMethodID(env, cls, "ZMQMessageCallBack", "(I[B)V");
	jbyteArray array = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) zmq_msg_data(msg));
	(*env)->CallVoidMethod(env, l->owner, mid, handle, array);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, array);
	(*env)->DeleteLocalRef(env, cls);
}

static void *linkLoop(void *arg) {
	struct link *l = arg;
	int handle = (int) (l - links) + 1;
	JNIEnv *env = NULL;
	(*javaVm)->AttachCurrentThreadAsDaemon(javaVm, (void **) &env, NULL);
	zmq_pollitem_t items[2] = { { l->sock, 0, ZMQ_POLLIN, 0 }, { l->pipeIn, 0, ZMQ_POLLIN, 0 } };
	while (!l->stopping) {
		if (zmq_poll(items, 2, 100) < 0) {
			break;
		}
		zmq_msg_t msg;
		if (items[0].revents & ZMQ_POLLIN) {
			zmq_msg_init(&msg);
			if (zmq_msg_recv(&msg, l->sock, ZMQ_DONTWAIT) >= 0) {
				callBack(env, l, handle, &msg);
			}
			zmq_msg_close(&msg);
		}
		if (items[1].revents & ZMQ_POLLIN) {
			zmq_msg_init(&msg);
			if (zmq_msg_recv(&msg, l->pipeIn, ZMQ_DONTWAIT) >= 0) {
				/* dropped when no peer is there to take it */
				zmq_msg_send(&msg, l->sock, ZMQ_DONTWAIT);
			}
			zmq_msg_close(&msg);
		}
	}
	(*javaVm)->DetachCurrentThread(javaVm);
	return NULL;
}

static struct link *lookup(jint handle) {
	if (handle < 1 || handle > MAX_LINKS || !links[handle - 1].used) {
		return NULL;
	}
	return &links[handle - 1];
}

static jint openLink(JNIEnv *env, jobject thiz, jint port, jstring host, int bind) {
	char endpoint[300];
	char pipeName[64];
	int linger = 0;
	const char *hostText = (*env)->GetStringUTFChars(env, host, NULL);
	snprintf(endpoint, sizeof(endpoint), "tcp://%s:%d", hostText, (int) port);
	(*env)->ReleaseStringUTFChars(env, host, hostText);

	(*env)->GetJavaVM(env, &javaVm);
	pthread_mutex_lock(&tableLock);
	if (NULL == context) {
		context = zmq_ctx_new();
	}
	int index = 0;
	while (index < MAX_LINKS && links[index].used) {
		index++;
	}
	if (index == MAX_LINKS) {
		pthread_mutex_unlock(&tableLock);
		return 0;
	}
	struct link *l = &links[index];
	memset(l, 0, sizeof(*l));
	l->sock = zmq_socket(context, ZMQ_DEALER);
	zmq_setsockopt(l->sock, ZMQ_LINGER, &linger, sizeof(linger));
	int rc = bind ? zmq_bind(l->sock, endpoint) : zmq_connect(l->sock, endpoint);
	if (0 != rc) {
		zmq_close(l->sock);
		pthread_mutex_unlock(&tableLock);
		return 0;
	}
	snprintf(pipeName, sizeof(pipeName), "inproc://ssprxx-%d-%p", index, (void *) l->sock);
	l->pipeIn = zmq_socket(context, ZMQ_PAIR);
	l->pipeOut = zmq_socket(context, ZMQ_PAIR);
	zmq_setsockopt(l->pipeIn, ZMQ_LINGER, &linger, sizeof(linger));
	zmq_setsockopt(l->pipeOut, ZMQ_LINGER, &linger, sizeof(linger));
	zmq_bind(l->pipeIn, pipeName);
	zmq_connect(l->pipeOut, pipeName);
	l->owner = (*env)->NewGlobalRef(env, thiz);
	pthread_mutex_init(&l->sendLock, NULL);
	l->used = 1;
	pthread_mutex_unlock(&tableLock);
	pthread_create(&l->thread, NULL, linkLoop, l);
	return index + 1;
}

JNIEXPORT jint JNICALL Java_com_ue_port_jni_KZMQ_CreateClient(JNIEnv *env, jobject thiz, jint port, jstring host) {
	return openLink(env, thiz, port, host, 0);
}

JNIEXPORT jint JNICALL Java_com_ue_port_jni_KZMQ_CreateServer(JNIEnv *env, jobject thiz, jint port, jstring host) {
	return openLink(env, thiz, port, host, 1);
}

JNIEXPORT jint JNICALL Java_com_ue_port_jni_KZMQ_SendMsg(JNIEnv *env, jobject thiz, jbyteArray msg, jint len, jint handle) {
	struct link *l = lookup(handle);
	if (NULL == l) {
		return -1;
	}
	jbyte *bytes = (*env)->GetByteArrayElements(env, msg, NULL);
	pthread_mutex_lock(&l->sendLock);
	int sent = zmq_send(l->pipeOut, bytes, (size_t) len, 0);
	pthread_mutex_unlock(&l->sendLock);
	(*env)->ReleaseByteArrayElements(env, msg, bytes, JNI_ABORT);
	return sent;
}

JNIEXPORT void JNICALL Java_com_ue_port_jni_KZMQ_Close(JNIEnv *env, jobject thiz, jint handle) {
	struct link *l = lookup(handle);
	if (NULL == l) {
		return;
	}
	l->stopping = 1;
	pthread_join(l->thread, NULL);
	zmq_close(l->sock);
	zmq_close(l->pipeOut);
	zmq_close(l->pipeIn);
	pthread_mutex_destroy(&l->sendLock);
	(*env)->DeleteGlobalRef(env, l->owner);
	pthread_mutex_lock(&tableLock);
	l->used = 0;
	pthread_mutex_unlock(&tableLock);
}
