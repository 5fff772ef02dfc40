/*
 * Stand-in for the client's native crash logger (libcrashlog), which can't be had.
 *
 * NativeCrashLogger.setErrorDir(dir) keeps the directory and installs handlers for the fatal
 * signals. A fatal signal leaves "<seconds>_native.stacktrace" in that directory, naming the
 * signal, where CrashFilesTask finds it at the next start. A handler that was there before (the
 * Java VM's, or the system's crash dumper) runs first for SIGSEGV, SIGBUS, SIGFPE and SIGILL; when it
 * returns, the signal was its own business and nothing is written. SIGABRT, and the others with
 * no handler before, are written down at once, then the default action ends the process.
 *
 * Built by the pom into target/native/libcrashlog.so.
 */
#include <jni.h>
#include <signal.h>
#include <string.h>
#include <time.h>
#include <fcntl.h>
#include <unistd.h>

static char error_dir[1024];
static const int signals[] = {SIGSEGV, SIGBUS, SIGFPE, SIGILL, SIGABRT};
#define SIGNAL_COUNT (sizeof(signals) / sizeof(signals[0]))
static struct sigaction previous[SIGNAL_COUNT];

static int index_of(int sig) {
    unsigned i;
    for (i = 0; i < SIGNAL_COUNT; i++) {
        if (signals[i] == sig) return (int) i;
    }
    return -1;
}

/* Appends the decimal digits of value to buf at *pos; only async-signal-safe work. */
static void append_number(char *buf, size_t size, size_t *pos, long value) {
    char digits[24];
    int n = 0;
    if (value < 0) value = -value;
    do {
        digits[n++] = (char) ('0' + value % 10);
        value /= 10;
    } while (value > 0 && n < (int) sizeof(digits));
    while (n > 0 && *pos + 1 < size) buf[(*pos)++] = digits[--n];
    buf[*pos] = '\0';
}

static void append_text(char *buf, size_t size, size_t *pos, const char *text) {
    while (*text && *pos + 1 < size) buf[(*pos)++] = *text++;
    buf[*pos] = '\0';
}

static void write_crash_file(int sig) {
    char path[1200];
    char line[128];
    size_t pos = 0;
    int fd;
    if (error_dir[0] == '\0') return;
    append_text(path, sizeof(path), &pos, error_dir);
    append_text(path, sizeof(path), &pos, "/");
    append_number(path, sizeof(path), &pos, (long) time(NULL));
    append_text(path, sizeof(path), &pos, "_native.stacktrace");
    fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (fd < 0) return;
    pos = 0;
    append_text(line, sizeof(line), &pos, "native crash: signal ");
    append_number(line, sizeof(line), &pos, sig);
    append_text(line, sizeof(line), &pos, "\n");
    if (write(fd, line, pos) < 0) {
        /* nothing more can be done inside a signal handler */
    }
    close(fd);
}

static void on_signal(int sig, siginfo_t *info, void *context) {
    int i = index_of(sig);
    if (i >= 0 && sig != SIGABRT) {
        struct sigaction *old = &previous[i];
        if ((old->sa_flags & SA_SIGINFO) && old->sa_sigaction != NULL) {
            old->sa_sigaction(sig, info, context);
            return;
        }
        if (!(old->sa_flags & SA_SIGINFO) && old->sa_handler != SIG_DFL && old->sa_handler != SIG_IGN) {
            old->sa_handler(sig);
            return;
        }
    }
    write_crash_file(sig);
    signal(sig, SIG_DFL);
    raise(sig);
}

JNIEXPORT void JNICALL Java_cn_brivovia_gamemanager_err_NativeCrashLogger_setErrorDir(JNIEnv *env, jclass clazz,
        jstring dir) {
    const char *chars;
    unsigned i;
    (void) clazz;
    if (dir == NULL) return;
    chars = (*env)->GetStringUTFChars(env, dir, NULL);
    if (chars == NULL) return;
    strncpy(error_dir, chars, sizeof(error_dir) - 1);
    error_dir[sizeof(error_dir) - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, dir, chars);
    for (i = 0; i < SIGNAL_COUNT; i++) {
        struct sigaction action;
        struct sigaction current;
        sigaction(signals[i], NULL, &current);
        if ((current.sa_flags & SA_SIGINFO) && current.sa_sigaction == on_signal) continue;
        memset(&action, 0, sizeof(action));
        action.sa_sigaction = on_signal;
        action.sa_flags = SA_SIGINFO | SA_ONSTACK;
        sigemptyset(&action.sa_mask);
        sigaction(signals[i], &action, &previous[i]);
    }
}
