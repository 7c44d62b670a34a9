/*
 * Stand-in for libxhp2p, the WebRTC data-channel engine behind NativeDataChannel, which no
 * registry serves for this machine. It carries one channel between two peers on this machine
 * only: offer and answer carry an a=fingerprint:sha-256 line, each side gathers one host
 * candidate on 127.0.0.1 (its bound port), the offerer connects to the answerer's loopback
 * candidate over TCP and both prove the fingerprints of the offer and answer, then the channel
 * opens and carries ordered, reliable messages. STUN servers are ignored, and a candidate on any
 * address outside 127.0.0.0/8 is never contacted. Events go back only through
 * NativeDataChannel's event methods.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/random.h>
#include <unistd.h>

typedef struct message {
    struct message *next;
    uint32_t length;
    unsigned char bytes[];
} message;

typedef struct {
    JavaVM *vm;
    jobject self;
    jmethodID description, candidate, state, open, data, closedEvent;
    pthread_mutex_t lock;
    pthread_cond_t wake;
    int listener, connection, port, remotePort;
    int offerer, remoteDescription, opened, closed, connecting;
    char local[65], remote[65];
    message *head, *tail;
    int buffered;
    pthread_t acceptThread, readThread, writeThread, connectThread;
    int readStarted, writeStarted, connectStarted;
} peer;

static JNIEnv *attach(peer *p, int *attached) {
    JNIEnv *env = NULL;
    *attached = 0;
    if ((*p->vm)->GetEnv(p->vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        (*p->vm)->AttachCurrentThread(p->vm, (void **) &env, NULL);
        *attached = 1;
    }
    return env;
}

static void detach(peer *p, int attached) {
    if (attached) (*p->vm)->DetachCurrentThread(p->vm);
}

static void emitStrings(peer *p, jmethodID method, const char *first, const char *second) {
    int attached;
    JNIEnv *env = attach(p, &attached);
    jstring a = (*env)->NewStringUTF(env, first), b = (*env)->NewStringUTF(env, second);
    (*env)->CallVoidMethod(env, p->self, method, a, b);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, b);
    detach(p, attached);
}

static void emitState(peer *p, int kind, int value) {
    int attached;
    JNIEnv *env = attach(p, &attached);
    (*env)->CallVoidMethod(env, p->self, p->state, kind, value);
    detach(p, attached);
}

static void emitSimple(peer *p, jmethodID method, int argument, int hasArgument) {
    int attached;
    JNIEnv *env = attach(p, &attached);
    if (hasArgument) (*env)->CallVoidMethod(env, p->self, method, argument);
    else (*env)->CallVoidMethod(env, p->self, method);
    detach(p, attached);
}

static void candidateLine(peer *p, int port, char *out, size_t size) {
    snprintf(out, size, "candidate:1 1 UDP 2122260223 127.0.0.1 %d typ host", port);
    (void) p;
}

/* The local description, then one host candidate and the end of gathering. */
static void describeAndGather(peer *p, const char *type) {
    char sdp[512], line[128];
    snprintf(sdp, sizeof sdp,
            "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n"
            "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\n"
            "a=mid:0\r\na=setup:%s\r\na=fingerprint:sha-256 %s\r\na=sctp-port:5000\r\n",
            p->offerer ? "actpass" : "active", p->local);
    emitStrings(p, p->description, sdp, type);
    emitState(p, 3, 1);
    candidateLine(p, p->port, line, sizeof line);
    emitStrings(p, p->candidate, line, "0");
    emitState(p, 3, 2);
}

static int readFully(int fd, unsigned char *buffer, size_t length) {
    size_t done = 0;
    while (done < length) {
        ssize_t n = read(fd, buffer + done, length - done);
        if (n <= 0) return -1;
        done += (size_t) n;
    }
    return 0;
}

static int writeFully(int fd, const unsigned char *buffer, size_t length) {
    size_t done = 0;
    while (done < length) {
        ssize_t n = send(fd, buffer + done, length - done, MSG_NOSIGNAL);
        if (n <= 0) return -1;
        done += (size_t) n;
    }
    return 0;
}

static void *reader(void *argument) {
    peer *p = argument;
    int attached;
    JNIEnv *env = attach(p, &attached);
    unsigned char header[4];
    unsigned char *buffer = malloc(65536);
    while (buffer != NULL && readFully(p->connection, header, 4) == 0) {
        uint32_t length = ((uint32_t) header[0] << 24) | ((uint32_t) header[1] << 16) | ((uint32_t) header[2] << 8) | header[3];
        if (length == 0 || length > 65536 || readFully(p->connection, buffer, length) != 0) break;
        jbyteArray data = (*env)->NewByteArray(env, (jsize) length);
        (*env)->SetByteArrayRegion(env, data, 0, (jsize) length, (const jbyte *) buffer);
        (*env)->CallVoidMethod(env, p->self, p->data, data);
        (*env)->DeleteLocalRef(env, data);
    }
    free(buffer);
    pthread_mutex_lock(&p->lock);
    int closedHere = p->closed;
    pthread_mutex_unlock(&p->lock);
    if (!closedHere) {
        emitState(p, 1, 4);
        (*env)->CallVoidMethod(env, p->self, p->closedEvent, 2);
    }
    detach(p, attached);
    return NULL;
}

static void *writer(void *argument) {
    peer *p = argument;
    for (;;) {
        pthread_mutex_lock(&p->lock);
        while (!p->closed && p->head == NULL) pthread_cond_wait(&p->wake, &p->lock);
        if (p->closed) {
            pthread_mutex_unlock(&p->lock);
            return NULL;
        }
        message *next = p->head;
        p->head = next->next;
        if (p->head == NULL) p->tail = NULL;
        pthread_mutex_unlock(&p->lock);
        unsigned char header[4] = {next->length >> 24, next->length >> 16, next->length >> 8, next->length};
        int failed = writeFully(p->connection, header, 4) != 0 || writeFully(p->connection, next->bytes, next->length) != 0;
        pthread_mutex_lock(&p->lock);
        p->buffered -= (int) next->length;
        pthread_mutex_unlock(&p->lock);
        free(next);
        if (failed) return NULL;
    }
}

/* Both ends proved the fingerprints: start the data path and report the channel open. */
static void opened(peer *p, int fd) {
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    pthread_mutex_lock(&p->lock);
    if (p->closed || p->opened) {
        pthread_mutex_unlock(&p->lock);
        close(fd);
        return;
    }
    p->connection = fd;
    p->opened = 1;
    p->readStarted = pthread_create(&p->readThread, NULL, reader, p) == 0;
    p->writeStarted = pthread_create(&p->writeThread, NULL, writer, p) == 0;
    pthread_mutex_unlock(&p->lock);
    emitState(p, 2, 2);
    emitState(p, 1, 2);
    emitSimple(p, p->open, 0, 0);
}

/* The answerer: the offerer's connection must name this side's fingerprint and the offer's. */
static void *acceptor(void *argument) {
    peer *p = argument;
    for (;;) {
        int fd = accept(p->listener, NULL, NULL);
        if (fd < 0) return NULL;
        unsigned char proof[128];
        pthread_mutex_lock(&p->lock);
        int ready = p->remoteDescription && !p->opened && !p->closed;
        pthread_mutex_unlock(&p->lock);
        if (!ready || readFully(fd, proof, 128) != 0 || memcmp(proof, p->remote, 64) != 0 || memcmp(proof + 64, p->local, 64) != 0
                || writeFully(fd, (const unsigned char *) p->local, 64) != 0) {
            close(fd);
            continue;
        }
        opened(p, fd);
    }
}

/* The offerer reaches the answerer's loopback candidate and proves both fingerprints. */
static void *connector(void *argument) {
    peer *p = argument;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in address = {0};
    address.sin_family = AF_INET;
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    address.sin_port = htons((uint16_t) p->remotePort);
    unsigned char proof[128], answer[64];
    memcpy(proof, p->local, 64);
    memcpy(proof + 64, p->remote, 64);
    if (fd < 0 || connect(fd, (struct sockaddr *) &address, sizeof address) != 0 || writeFully(fd, proof, 128) != 0
            || readFully(fd, answer, 64) != 0 || memcmp(answer, p->remote, 64) != 0) {
        if (fd >= 0) close(fd);
        pthread_mutex_lock(&p->lock);
        int closedHere = p->closed;
        pthread_mutex_unlock(&p->lock);
        if (!closedHere) emitSimple(p, p->closedEvent, 3, 1);
        return NULL;
    }
    opened(p, fd);
    return NULL;
}

static void maybeConnect(peer *p) {
    if (p->offerer && p->remoteDescription && p->remotePort > 0 && !p->connecting && !p->opened && !p->closed) {
        p->connecting = 1;
        p->connectStarted = pthread_create(&p->connectThread, NULL, connector, p) == 0;
    }
}

static peer *from(jlong handle) { return (peer *) (intptr_t) handle; }

JNIEXPORT jlong JNICALL Java_com_calvanex_display_NativeDataChannel_nCreate(
        JNIEnv *env, jobject self, jobjectArray servers, jboolean allowLocal, jint port, jboolean reduced) {
    (void) servers;
    (void) allowLocal;
    (void) reduced;
    peer *p = calloc(1, sizeof(peer));
    if (p == NULL) return 0;
    (*env)->GetJavaVM(env, &p->vm);
    p->self = (*env)->NewGlobalRef(env, self);
    jclass type = (*env)->GetObjectClass(env, self);
    p->description = (*env)->GetMethodID(env, type, "eventDescription", "(Ljava/lang/String;Ljava/lang/String;)V");
    p->candidate = (*env)->GetMethodID(env, type, "eventCandidate", "(Ljava/lang/String;Ljava/lang/String;)V");
    p->state = (*env)->GetMethodID(env, type, "eventState", "(II)V");
    p->open = (*env)->GetMethodID(env, type, "eventOpen", "()V");
    p->data = (*env)->GetMethodID(env, type, "eventData", "([B)V");
    p->closedEvent = (*env)->GetMethodID(env, type, "eventClosed", "(I)V");
    pthread_mutex_init(&p->lock, NULL);
    pthread_cond_init(&p->wake, NULL);
    p->connection = -1;
    unsigned char random[32];
    if (getrandom(random, sizeof random, 0) != sizeof random) return 0;
    for (int i = 0; i < 32; i++) snprintf(p->local + 2 * i, 3, "%02X", random[i]);
    p->listener = socket(AF_INET, SOCK_STREAM, 0);
    int one = 1;
    setsockopt(p->listener, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    struct sockaddr_in address = {0};
    address.sin_family = AF_INET;
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    address.sin_port = htons((uint16_t) port);
    if (bind(p->listener, (struct sockaddr *) &address, sizeof address) != 0) {
        address.sin_port = 0;
        bind(p->listener, (struct sockaddr *) &address, sizeof address);
    }
    socklen_t length = sizeof address;
    getsockname(p->listener, (struct sockaddr *) &address, &length);
    p->port = ntohs(address.sin_port);
    listen(p->listener, 4);
    pthread_create(&p->acceptThread, NULL, acceptor, p);
    return (jlong) (intptr_t) p;
}

JNIEXPORT jboolean JNICALL Java_com_calvanex_display_NativeDataChannel_nStart(JNIEnv *env, jobject self, jlong handle, jboolean offerer) {
    (void) env;
    (void) self;
    peer *p = from(handle);
    p->offerer = offerer;
    if (offerer) describeAndGather(p, "offer");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_calvanex_display_NativeDataChannel_nDescription(
        JNIEnv *env, jobject self, jlong handle, jstring sdpString, jstring typeString) {
    (void) self;
    peer *p = from(handle);
    const char *sdp = (*env)->GetStringUTFChars(env, sdpString, NULL);
    const char *type = (*env)->GetStringUTFChars(env, typeString, NULL);
    const char *line = strstr(sdp, "a=fingerprint:sha-256 ");
    int valid = line != NULL && strlen(line) >= 22 + 64 && strcmp(type, p->offerer ? "answer" : "offer") == 0;
    if (valid) {
        for (int i = 0, j = 22; i < 64 && line[j] != '\0'; j++) {
            if (line[j] != ':') p->remote[i++] = line[j];
        }
        p->remote[64] = '\0';
    }
    (*env)->ReleaseStringUTFChars(env, sdpString, sdp);
    (*env)->ReleaseStringUTFChars(env, typeString, type);
    if (!valid) return JNI_FALSE;
    pthread_mutex_lock(&p->lock);
    p->remoteDescription = 1;
    maybeConnect(p);
    pthread_mutex_unlock(&p->lock);
    if (!p->offerer) describeAndGather(p, "answer");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_calvanex_display_NativeDataChannel_nCandidate(
        JNIEnv *env, jobject self, jlong handle, jstring candidateString, jstring mid) {
    (void) self;
    (void) mid;
    peer *p = from(handle);
    const char *candidate = (*env)->GetStringUTFChars(env, candidateString, NULL);
    char foundation[64], transport[16], address[64], kind[16];
    unsigned component, port;
    unsigned long priority;
    int parsed = sscanf(candidate, "%63s %u %15s %lu %63s %u typ %15s", foundation, &component, transport, &priority,
            address, &port, kind) == 7;
    (*env)->ReleaseStringUTFChars(env, candidateString, candidate);
    if (!parsed || port == 0 || port > 65535) return JNI_FALSE;
    struct in_addr ip;
    /* Only this machine is ever reached: other addresses are accepted and left alone. */
    if (inet_pton(AF_INET, address, &ip) != 1 || (ntohl(ip.s_addr) >> 24) != 127) return JNI_TRUE;
    pthread_mutex_lock(&p->lock);
    if (p->remotePort == 0) p->remotePort = (int) port;
    maybeConnect(p);
    pthread_mutex_unlock(&p->lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_calvanex_display_NativeDataChannel_nSend(JNIEnv *env, jobject self, jlong handle, jbyteArray data) {
    (void) self;
    peer *p = from(handle);
    jsize length = (*env)->GetArrayLength(env, data);
    message *item = malloc(sizeof(message) + (size_t) length);
    if (item == NULL) return JNI_FALSE;
    item->next = NULL;
    item->length = (uint32_t) length;
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) item->bytes);
    pthread_mutex_lock(&p->lock);
    if (!p->opened || p->closed) {
        pthread_mutex_unlock(&p->lock);
        free(item);
        return JNI_FALSE;
    }
    if (p->tail != NULL) p->tail->next = item;
    else p->head = item;
    p->tail = item;
    p->buffered += length;
    pthread_cond_signal(&p->wake);
    pthread_mutex_unlock(&p->lock);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_calvanex_display_NativeDataChannel_nBuffered(JNIEnv *env, jobject self, jlong handle) {
    (void) env;
    (void) self;
    peer *p = from(handle);
    pthread_mutex_lock(&p->lock);
    int value = p->buffered;
    pthread_mutex_unlock(&p->lock);
    return value;
}

JNIEXPORT jobjectArray JNICALL Java_com_calvanex_display_NativeDataChannel_nSelected(JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    peer *p = from(handle);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    if (!p->opened) return (*env)->NewObjectArray(env, 0, string, NULL);
    char local[128], remote[128];
    candidateLine(p, p->port, local, sizeof local);
    candidateLine(p, p->remotePort > 0 ? p->remotePort : p->port, remote, sizeof remote);
    jobjectArray pair = (*env)->NewObjectArray(env, 2, string, NULL);
    (*env)->SetObjectArrayElement(env, pair, 0, (*env)->NewStringUTF(env, local));
    (*env)->SetObjectArrayElement(env, pair, 1, (*env)->NewStringUTF(env, remote));
    return pair;
}

JNIEXPORT jstring JNICALL Java_com_calvanex_display_NativeDataChannel_nStats(JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    (void) handle;
    /* No STUN runs here, so every binding counter stays zero. */
    return (*env)->NewStringUTF(env, "bindTxAttempt=0 bindRxRequest=0 bindTxResponse=0 bindRxSuccess=0 peerRxPreverify=0 "
            "verifyFail=0 unknownTransaction=0 roleConflict=0 prflxAdded=0 serverSuccess=0 sendFailure=0 "
            "networkUnreachable=0 overlap=0");
}

JNIEXPORT jint JNICALL Java_com_calvanex_display_NativeDataChannel_nPort(JNIEnv *env, jobject self, jlong handle) {
    (void) env;
    (void) self;
    return from(handle)->port;
}

JNIEXPORT void JNICALL Java_com_calvanex_display_NativeDataChannel_nClose(JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    peer *p = from(handle);
    if (p == NULL) return;
    pthread_mutex_lock(&p->lock);
    p->closed = 1;
    pthread_cond_broadcast(&p->wake);
    pthread_mutex_unlock(&p->lock);
    shutdown(p->listener, SHUT_RDWR);
    close(p->listener);
    if (p->connection >= 0) shutdown(p->connection, SHUT_RDWR);
    pthread_join(p->acceptThread, NULL);
    if (p->connectStarted) pthread_join(p->connectThread, NULL);
    if (p->readStarted) pthread_join(p->readThread, NULL);
    if (p->writeStarted) pthread_join(p->writeThread, NULL);
    if (p->connection >= 0) close(p->connection);
    while (p->head != NULL) {
        message *next = p->head->next;
        free(p->head);
        p->head = next;
    }
    (*env)->DeleteGlobalRef(env, p->self);
    pthread_mutex_destroy(&p->lock);
    pthread_cond_destroy(&p->wake);
    free(p);
}
