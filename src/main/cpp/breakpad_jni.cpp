// libgarsadex_bugreport: the native side of com.garsadex.bugreport.breakpad.BreakpadUtils. Its init
// installs Breakpad's in-process crash handler; each dump is renamed to
// crash-<processName>--<yyyyMMdd-HHmmss>.dmp in the dump directory, the name that Log prunes.
#include <jni.h>

#include <stdio.h>
#include <time.h>

#include "client/linux/handler/exception_handler.h"

namespace {

google_breakpad::ExceptionHandler* gHandler = nullptr;

// "<path>/crash-<processName>--", made at init so that the dump callback only adds the stamp.
char gDumpPrefix[4096];

// The local time's offset from UTC, read at init: the callback runs in a signal handler, where
// localtime_r is not safe to call.
long gUtcOffset = 0;

// Writes value as `width` digits and moves out past them.
void putDigits(char*& out, long value, int width) {
    for (int i = width - 1; i >= 0; i--, value /= 10) out[i] = '0' + value % 10;
    out += width;
}

// Writes the local time as yyyyMMdd-HHmmss, with no lock and no allocation.
void putStamp(char*& out) {
    long seconds = time(nullptr) + gUtcOffset;
    long days = seconds / 86400 + 719468;  // days since 0000-03-01
    long secondOfDay = seconds % 86400;
    // The Gregorian date of a day count, in 400-year eras that begin on 1 March.
    long era = days / 146097;
    long dayOfEra = days - era * 146097;
    long yearOfEra = (dayOfEra - dayOfEra / 1460 + dayOfEra / 36524 - dayOfEra / 146096) / 365;
    long dayOfYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100);
    long monthFromMarch = (5 * dayOfYear + 2) / 153;
    long month = monthFromMarch < 10 ? monthFromMarch + 3 : monthFromMarch - 9;
    putDigits(out, era * 400 + yearOfEra + (month <= 2 ? 1 : 0), 4);
    putDigits(out, month, 2);
    putDigits(out, dayOfYear - (153 * monthFromMarch + 2) / 5 + 1, 2);
    *out++ = '-';
    putDigits(out, secondOfDay / 3600, 2);
    putDigits(out, secondOfDay / 60 % 60, 2);
    putDigits(out, secondOfDay % 60, 2);
}

bool DumpCallback(const google_breakpad::MinidumpDescriptor& descriptor, void*, bool succeeded) {
    char name[sizeof gDumpPrefix + 32];
    char* out = name;
    for (const char* in = gDumpPrefix; *in != '\0'; in++) *out++ = *in;
    putStamp(out);
    for (const char* in = ".dmp"; *in != '\0'; in++) *out++ = *in;
    *out = '\0';
    rename(descriptor.path(), name);
    return succeeded;
}

}  // namespace

extern "C" JNIEXPORT void JNICALL Java_com_garsadex_bugreport_breakpad_BreakpadUtils_init(
        JNIEnv* env, jclass, jstring path, jstring processName) {
    const char* dir = env->GetStringUTFChars(path, nullptr);
    const char* name = env->GetStringUTFChars(processName, nullptr);
    snprintf(gDumpPrefix, sizeof gDumpPrefix, "%s/crash-%s--", dir, name);
    time_t now = time(nullptr);
    struct tm local;
    localtime_r(&now, &local);
    gUtcOffset = local.tm_gmtoff;

    // A later init replaces the handler; the old one puts back the handlers it found first.
    delete gHandler;
    gHandler = new google_breakpad::ExceptionHandler(google_breakpad::MinidumpDescriptor(dir),
                                                     nullptr, DumpCallback, nullptr, true, -1);
    env->ReleaseStringUTFChars(processName, name);
    env->ReleaseStringUTFChars(path, dir);
}
