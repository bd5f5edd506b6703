// libgarsadex_logger: the native side of com.garsadex.bugreport.logger.Log. It appends buffered
// lines to the process log and records to the vpn info file; several threads may log at once.
#include <jni.h>

#include <ctime>
#include <cstdio>
#include <mutex>
#include <string>
#include <unistd.h>

namespace {

std::mutex gLock;
FILE* gLogFile = nullptr;
FILE* gVpnInfoFile = nullptr;
FILE* gVpnFluxFile = nullptr;
int gLevel = 0;

// Log's VERBOSE (2) to ERROR (6), as its LOG_*_STR words.
const char* const kLevelWords[] = {"VERBOS", "DEBUG", "INFO", "WARN", "ERROR"};

std::string toString(JNIEnv* env, jstring value) {
    if (value == nullptr) return "";
    const char* chars = env->GetStringUTFChars(value, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(value, chars);
    return result;
}

// Closes what `file` holds and opens `path` for appending, creating it.
bool reopen(FILE*& file, const std::string& path) {
    if (file != nullptr) fclose(file);
    file = fopen(path.c_str(), "a");
    return file != nullptr;
}

// The time as yyyy-MM-dd HH:mm:ss.
std::string now() {
    time_t t = time(nullptr);
    struct tm local;
    localtime_r(&t, &local);
    char buf[32];
    strftime(buf, sizeof buf, "%Y-%m-%d %H:%M:%S", &local);
    return buf;
}

}  // namespace

extern "C" {

JNIEXPORT jboolean JNICALL Java_com_garsadex_bugreport_logger_Log_initLogFile(
        JNIEnv* env, jclass, jstring path, jint level) {
    std::string name = toString(env, path);
    std::lock_guard<std::mutex> guard(gLock);
    gLevel = level;
    return reopen(gLogFile, name);
}

JNIEXPORT jboolean JNICALL Java_com_garsadex_bugreport_logger_Log_initVpnInfoFile(
        JNIEnv* env, jclass, jstring path) {
    std::string name = toString(env, path);
    std::lock_guard<std::mutex> guard(gLock);
    return reopen(gVpnInfoFile, name);
}

JNIEXPORT jboolean JNICALL Java_com_garsadex_bugreport_logger_Log_initVpnFluxFile(
        JNIEnv* env, jclass, jstring path, jstring) {
    std::string name = toString(env, path);
    std::lock_guard<std::mutex> guard(gLock);
    return reopen(gVpnFluxFile, name);
}

JNIEXPORT void JNICALL Java_com_garsadex_bugreport_logger_Log_setLogLevel(
        JNIEnv*, jclass, jint level) {
    std::lock_guard<std::mutex> guard(gLock);
    gLevel = level;
}

JNIEXPORT void JNICALL Java_com_garsadex_bugreport_logger_Log_nativeLog(
        JNIEnv* env, jclass, jint priority, jstring tag, jstring msg) {
    std::string tagText = toString(env, tag);
    std::string msgText = toString(env, msg);
    bool known = priority >= 2 && priority <= 6;
    std::lock_guard<std::mutex> guard(gLock);
    if (gLogFile == nullptr || priority < gLevel) return;
    fprintf(gLogFile, "%s %d %s %s %s\n", now().c_str(), getpid(),
            known ? kLevelWords[priority - 2] : "?", tagText.c_str(), msgText.c_str());
}

JNIEXPORT void JNICALL Java_com_garsadex_bugreport_logger_Log_nWriteVpnInfo(
        JNIEnv* env, jclass, jstring info, jstring srcName) {
    std::string infoText = toString(env, info);
    std::string srcText = toString(env, srcName);
    std::lock_guard<std::mutex> guard(gLock);
    if (gVpnInfoFile == nullptr) return;
    // A record at a time, so that it stands in the file at once.
    fprintf(gVpnInfoFile, "%s %s %s\n", now().c_str(), srcText.c_str(), infoText.c_str());
    fflush(gVpnInfoFile);
}

JNIEXPORT void JNICALL Java_com_garsadex_bugreport_logger_Log_flushLog(JNIEnv*, jclass) {
    std::lock_guard<std::mutex> guard(gLock);
    for (FILE* file : {gLogFile, gVpnInfoFile, gVpnFluxFile}) {
        if (file != nullptr) fflush(file);
    }
}

}  // extern "C"
