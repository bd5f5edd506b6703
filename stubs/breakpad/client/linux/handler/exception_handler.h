// A stand-in for Google Breakpad's in-process crash handler, which no registry here serves. It holds
// just the members that src/main/cpp/breakpad_jni.cpp calls, under Breakpad's own include path, so
// that the JNI source builds unchanged against the real client. It writes no minidump: on a crash
// it writes a plain-text dump of the signal, the fault address and the pid.
#ifndef CLIENT_LINUX_HANDLER_EXCEPTION_HANDLER_H_
#define CLIENT_LINUX_HANDLER_EXCEPTION_HANDLER_H_

#include <signal.h>

#include <string>

namespace google_breakpad {

// Where dumps go: a directory, and the path of the dump being written.
class MinidumpDescriptor {
public:
    explicit MinidumpDescriptor(const std::string& directory);
    const char* path() const { return path_; }

private:
    friend class ExceptionHandler;
    std::string directory_;
    char path_[4096];
};

class ExceptionHandler {
public:
    typedef bool (*FilterCallback)(void* context);
    typedef bool (*MinidumpCallback)(const MinidumpDescriptor& descriptor, void* context,
                                     bool succeeded);

    // With install_handler, catches SIGSEGV, SIGABRT, SIGFPE, SIGILL and SIGBUS until destroyed.
    // The filter and an out-of-process server (server_fd != -1) are not supported.
    ExceptionHandler(const MinidumpDescriptor& descriptor, FilterCallback filter,
                     MinidumpCallback callback, void* callback_context, bool install_handler,
                     const int server_fd);
    ~ExceptionHandler();

private:
    static void HandleSignal(int sig, siginfo_t* info, void* ucontext);
    void WriteDump(int sig, const siginfo_t* info);
    void RestoreHandlers();

    MinidumpDescriptor descriptor_;
    MinidumpCallback callback_;
    void* callback_context_;
    bool installed_;
    struct sigaction old_actions_[5];
};

}  // namespace google_breakpad

#endif  // CLIENT_LINUX_HANDLER_EXCEPTION_HANDLER_H_
