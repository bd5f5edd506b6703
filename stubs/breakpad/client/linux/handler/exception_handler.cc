// A stand-in for Google Breakpad's in-process crash handler: see exception_handler.h. Everything
// that runs in the signal handler is async-signal-safe.
#include "client/linux/handler/exception_handler.h"

#include <fcntl.h>
#include <time.h>
#include <unistd.h>

namespace google_breakpad {

namespace {

const int kSignals[] = {SIGSEGV, SIGABRT, SIGFPE, SIGILL, SIGBUS};
const int kSignalCount = sizeof(kSignals) / sizeof(kSignals[0]);

// The installed handler: a process has one at a time.
ExceptionHandler* gInstalled = nullptr;

// Appends text and numbers to a fixed buffer, always NUL-terminated.
class Text {
public:
    Text(char* buffer, size_t size) : buffer_(buffer), size_(size), length_(0) {
        buffer_[0] = '\0';
    }

    Text& Add(const char* text) {
        while (*text != '\0' && length_ + 1 < size_) buffer_[length_++] = *text++;
        buffer_[length_] = '\0';
        return *this;
    }

    Text& Add(unsigned long value, unsigned base) {
        char digits[32];
        int count = 0;
        do {
            digits[count++] = "0123456789abcdef"[value % base];
            value /= base;
        } while (value != 0);
        while (count > 0 && length_ + 1 < size_) buffer_[length_++] = digits[--count];
        buffer_[length_] = '\0';
        return *this;
    }

    size_t length() const { return length_; }

private:
    char* buffer_;
    size_t size_;
    size_t length_;
};

}  // namespace

MinidumpDescriptor::MinidumpDescriptor(const std::string& directory) : directory_(directory) {
    path_[0] = '\0';
}

ExceptionHandler::ExceptionHandler(const MinidumpDescriptor& descriptor, FilterCallback,
                                   MinidumpCallback callback, void* callback_context,
                                   bool install_handler, const int)
    : descriptor_(descriptor), callback_(callback), callback_context_(callback_context),
      installed_(install_handler) {
    if (!install_handler) return;
    struct sigaction action = {};
    sigemptyset(&action.sa_mask);
    action.sa_sigaction = HandleSignal;
    action.sa_flags = SA_SIGINFO | SA_ONSTACK;
    gInstalled = this;
    for (int i = 0; i < kSignalCount; i++) sigaction(kSignals[i], &action, &old_actions_[i]);
}

ExceptionHandler::~ExceptionHandler() {
    if (installed_) RestoreHandlers();
}

void ExceptionHandler::RestoreHandlers() {
    for (int i = 0; i < kSignalCount; i++) sigaction(kSignals[i], &old_actions_[i], nullptr);
    installed_ = false;
    if (gInstalled == this) gInstalled = nullptr;
}

void ExceptionHandler::HandleSignal(int sig, siginfo_t* info, void*) {
    ExceptionHandler* handler = gInstalled;
    if (handler != nullptr) {
        handler->WriteDump(sig, info);
        handler->RestoreHandlers();
    }
    // The signal stays blocked until this returns, then reaches the handlers that were there
    // before, so the process ends as it would have, whether the kernel or kill() sent it.
    raise(sig);
}

void ExceptionHandler::WriteDump(int sig, const siginfo_t* info) {
    Text path(descriptor_.path_, sizeof descriptor_.path_);
    path.Add(descriptor_.directory_.c_str()).Add("/").Add(getpid(), 10).Add("-");
    path.Add(time(nullptr), 10).Add(".dmp");

    char content[256];
    Text dump(content, sizeof content);
    dump.Add("signal: ").Add(sig, 10);
    dump.Add("\nfault address: 0x").Add(reinterpret_cast<unsigned long>(info->si_addr), 16);
    dump.Add("\npid: ").Add(getpid(), 10).Add("\n");

    int fd = open(descriptor_.path_, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    bool succeeded = fd >= 0 && write(fd, content, dump.length()) == (ssize_t) dump.length();
    if (fd >= 0) close(fd);
    if (callback_ != nullptr) callback_(descriptor_, callback_context_, succeeded);
}

}  // namespace google_breakpad
