/*
 * Stand-in for librbc, the robot's own C base library, which cannot be had
 * here. Through JNI it gives SOJNI its Shared Objects (store.c) and
 * JTaskManager a plain real-time task system (RTS): one thread that calls the
 * Java tasks named in RBC_TASKS (comma-separated) every RBC_PERIOD_MS
 * milliseconds (default 100): init(name) until it returns 0 or more, then
 * exec(name) each cycle; with RBC_CYCLES set, exit(name) for each after that
 * many cycles, and the thread ends.
 */
#include <jni.h>
#include <semaphore.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "store.h"

/* Calls so_exec or so_read with the text and answers its result. */
static jstring answer(JNIEnv *env, jstring text, char *(*call)(const char *))
{
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char *result = call(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    jstring string = (*env)->NewStringUTF(env, result);
    free(result);
    return string;
}

static jboolean write_value(JNIEnv *env, jstring variable, const char *value)
{
    const char *name = (*env)->GetStringUTFChars(env, variable, NULL);
    so_write(name, value);
    (*env)->ReleaseStringUTFChars(env, variable, name);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL
Java_nl_bravara_robotsports_so_SOJNI_exec(JNIEnv *env, jobject self, jstring command)
{
    return answer(env, command, so_exec);
}

JNIEXPORT jstring JNICALL
Java_nl_bravara_robotsports_so_SOJNI_read(JNIEnv *env, jobject self, jstring variable)
{
    return answer(env, variable, so_read);
}

JNIEXPORT jboolean JNICALL
Java_nl_bravara_robotsports_so_SOJNI_write__Ljava_lang_String_2I(JNIEnv *env, jobject self,
                                                                  jstring variable, jint value)
{
    char text[32];
    snprintf(text, sizeof text, "%d", (int) value);
    return write_value(env, variable, text);
}

JNIEXPORT jboolean JNICALL
Java_nl_bravara_robotsports_so_SOJNI_write__Ljava_lang_String_2D(JNIEnv *env, jobject self,
                                                                  jstring variable, jdouble value)
{
    char text[64];
    snprintf(text, sizeof text, "%.6f", (double) value);
    char *comma = strchr(text, ',');  /* a locale's decimal comma */
    if (comma) {
        *comma = '.';
    }
    return write_value(env, variable, text);
}

static JavaVM *vm;
static jobject manager;
static sem_t attached;

static long env_long(const char *name, long fallback)
{
    const char *value = getenv(name);
    return value && *value ? atol(value) : fallback;
}

/* Prints and clears a Java exception; returns whether there was one. */
static int failed(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        return 1;
    }
    return 0;
}

static void *rts_run(void *arg)
{
    char *names = arg;
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "rbc-rts", NULL };
    (*vm)->AttachCurrentThread(vm, (void **) &env, &args);
    sem_post(&attached);

    jclass cls = (*env)->GetObjectClass(env, manager);
    jmethodID on_init = (*env)->GetMethodID(env, cls, "init", "(Ljava/lang/String;)I");
    jmethodID on_exec = (*env)->GetMethodID(env, cls, "exec", "(Ljava/lang/String;)V");
    jmethodID on_exit = (*env)->GetMethodID(env, cls, "exit", "(Ljava/lang/String;)V");

    jstring tasks[64];
    int registered[64] = { 0 }, count = 0;
    char *save = NULL;
    for (char *name = strtok_r(names, ",", &save); name && count < 64; name = strtok_r(NULL, ",", &save)) {
        tasks[count++] = (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, name));
    }

    long period = env_long("RBC_PERIOD_MS", 100), cycles = env_long("RBC_CYCLES", -1);
    struct timespec cycle_time = { period / 1000, (period % 1000) * 1000000L };
    for (long cycle = 0; cycles < 0 || cycle < cycles; cycle++) {
        for (int i = 0; i < count; i++) {
            if (registered[i]) {
                (*env)->CallVoidMethod(env, manager, on_exec, tasks[i]);
                failed(env);
            } else {
                jint result = (*env)->CallIntMethod(env, manager, on_init, tasks[i]);
                registered[i] = !failed(env) && result >= 0;
            }
        }
        nanosleep(&cycle_time, NULL);
    }
    for (int i = 0; i < count; i++) {
        (*env)->CallVoidMethod(env, manager, on_exit, tasks[i]);
        failed(env);
    }
    free(names);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL
Java_nl_bravara_robotsports_rts_JTaskManager_register(JNIEnv *env, jobject self)
{
    const char *tasks = getenv("RBC_TASKS");
    if (!tasks || !*tasks) {
        return;
    }
    (*env)->GetJavaVM(env, &vm);
    manager = (*env)->NewGlobalRef(env, self);
    sem_init(&attached, 0, 0);
    pthread_t thread;
    pthread_create(&thread, NULL, rts_run, strdup(tasks));
    pthread_detach(thread);
    /* attached before the JVM may end, so that it waits for the RTS */
    sem_wait(&attached);
}
