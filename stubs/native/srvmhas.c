/*
 * Stand-in for the native library srvmhas: the JNI bodies of the project's native classes, written
 * in C over POSIX for this machine. A call that succeeds sets status and native result true; a
 * failing system call sets the native result false with errno and its text; a name, id, home,
 * setting or interface that is not there throws the declared exception naming it. This machine
 * has no InfiniBand ACL facility to read, so isInfiniBandACLEnabled answers false for any interface
 * that exists.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <grp.h>
#include <pwd.h>
#include <unistd.h>
#include <fcntl.h>
#include <time.h>
#include <sys/wait.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <arpa/inet.h>
#include <sys/ioctl.h>
#include <sys/stat.h>

#define FN(ret, cls, name) JNIEXPORT ret JNICALL Java_oracle_ops_mgmt_has_##cls##_##name

/* Fills in result: the call completed, and the lower layer succeeded when ok, else errno. */
static void done(JNIEnv *env, jobject res, int ok)
{
  int err = errno;
  jclass c = (*env)->GetObjectClass(env, res);

  (*env)->SetBooleanField(env, res, (*env)->GetFieldID(env, c, "m_status", "Z"), JNI_TRUE);
  (*env)->SetBooleanField(env, res, (*env)->GetFieldID(env, c, "m_nativeResult", "Z"), ok != 0);
  if (!ok)
  {
    (*env)->SetIntField(env, res, (*env)->GetFieldID(env, c, "m_osErrCode", "I"), err);
    (*env)->SetObjectField(env, res,
                           (*env)->GetFieldID(env, c, "m_osString", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, strerror(err)));
  }
}

/* Throws the exception cls of package oracle.ops.mgmt.has with the message "what: name". */
static void fail(JNIEnv *env, const char *cls, const char *what, const char *name)
{
  char cn[128], msg[1024];

  snprintf(cn, sizeof cn, "oracle/ops/mgmt/has/%s", cls);
  snprintf(msg, sizeof msg, "%s: %s", what, name);
  (*env)->ThrowNew(env, (*env)->FindClass(env, cn), msg);
}

/* A malloc'd copy of s, "" for null; the caller frees it. */
static char *str(JNIEnv *env, jstring s)
{
  const char *chars;
  char *copy;

  if (s == NULL)
    return strdup("");
  chars = (*env)->GetStringUTFChars(env, s, NULL);
  copy = strdup(chars);
  (*env)->ReleaseStringUTFChars(env, s, chars);
  return copy;
}

static jstring answer(JNIEnv *env, jobject res, const char *s)
{
  done(env, res, 1);
  return (*env)->NewStringUTF(env, s);
}

static jstring number(JNIEnv *env, jobject res, long n)
{
  char buf[32];

  snprintf(buf, sizeof buf, "%ld", n);
  return answer(env, res, buf);
}

/* The decimal id in s, or -1 with UtilException thrown where s is no id. */
static long id(JNIEnv *env, jstring s)
{
  char *text = str(env, s), *end;
  long n;

  errno = 0;
  n = strtol(text, &end, 10);
  if (!*text || *end || errno || n < 0 || n != (long) (uid_t) n)
  {
    fail(env, "UtilException", "Not an id", text);
    n = -1;
  }
  free(text);
  return n;
}

/* Answers name, or throws cls naming the id n where there is no name. */
static jstring idName(JNIEnv *env, jobject res, const char *name, const char *cls, long n)
{
  char buf[32];

  if (name != NULL)
    return answer(env, res, name);
  snprintf(buf, sizeof buf, "%ld", n);
  fail(env, cls, "No entry with id", buf);
  return NULL;
}

static jstring userName(JNIEnv *env, jobject res, uid_t uid)
{
  struct passwd *pw = getpwuid(uid);

  return idName(env, res, pw ? pw->pw_name : NULL, "UserNotFoundException", uid);
}

static jstring groupName(JNIEnv *env, jobject res, gid_t gid)
{
  struct group *gr = getgrgid(gid);

  return idName(env, res, gr ? gr->gr_name : NULL, "GroupNotFoundException", gid);
}

/* Returns entry, or NULL with cls thrown naming key where there is none; frees key. */
static void *found(JNIEnv *env, void *entry, const char *cls, char *key)
{
  if (entry == NULL)
    fail(env, cls, "No such entry", key);
  free(key);
  return entry;
}

static struct passwd *user(JNIEnv *env, jstring name)
{
  char *key = str(env, name);

  return found(env, getpwnam(key), "UserNotFoundException", key);
}

static struct group *group(JNIEnv *env, jstring name)
{
  char *key = str(env, name);

  return found(env, getgrnam(key), "GroupNotFoundException", key);
}

/* Stats the directory home; 0, or -1 with exception cls thrown where it is no directory. */
static int home(JNIEnv *env, jstring name, struct stat *st, const char *cls)
{
  char *text = str(env, name);
  int ok = stat(text, st) == 0 && S_ISDIR(st->st_mode);

  if (!ok)
    fail(env, cls, "No such home", text);
  free(text);
  return ok ? 0 : -1;
}

/* HASContextNative: the module bits allocated so far and the trace levels. */
static jint s_modules = 0;
static jint s_crsTraceLevel = 0;
static jint s_cssTraceLevel = 0;

FN(void, HASContextNative, allocHASContext)(JNIEnv *env, jclass c, jint modules, jobject res)
{
  s_modules |= modules;
  done(env, res, 1);
}

FN(void, HASContextNative, freeHASContext)(JNIEnv *env, jclass c, jobject res)
{
  s_modules = 0;
  done(env, res, 1);
}

FN(void, HASContextNative, setCRSTraceLevel)(JNIEnv *env, jclass c, jobject res, jint level)
{
  s_crsTraceLevel = level;
  done(env, res, 1);
}

FN(void, HASContextNative, setCSSTraceLevel)(JNIEnv *env, jclass c, jobject res, jint level)
{
  s_cssTraceLevel = level;
  done(env, res, 1);
}

/* UserGroupNative: ids are decimal strings. */
FN(jstring, UserGroupNative, getGroupByID)(JNIEnv *env, jclass c, jobject res, jstring gid)
{
  long n = id(env, gid);

  return n < 0 ? NULL : groupName(env, res, n);
}

FN(jstring, UserGroupNative, getGroupID)(JNIEnv *env, jclass c, jobject res, jstring name)
{
  struct group *gr = group(env, name);

  return gr == NULL ? NULL : number(env, res, gr->gr_gid);
}

FN(jstring, UserGroupNative, getUserByID)(JNIEnv *env, jclass c, jobject res, jstring uid)
{
  long n = id(env, uid);

  return n < 0 ? NULL : userName(env, res, n);
}

FN(jstring, UserGroupNative, getUserID)(JNIEnv *env, jclass c, jobject res, jstring name)
{
  struct passwd *pw = user(env, name);

  return pw == NULL ? NULL : number(env, res, pw->pw_uid);
}

FN(jboolean, UserGroupNative, isGroupValid)(JNIEnv *env, jclass c, jobject res, jstring name)
{
  char *text = str(env, name);
  jboolean valid = getgrnam(text) != NULL;

  free(text);
  done(env, res, 1);
  return valid;
}

/* UtilNative: users, groups and identity. The owner of a home is its oracle user. */
FN(jstring, UtilNative, getOracleUser)(JNIEnv *env, jclass c, jobject res, jstring oraHome,
                                       jstring sid)
{
  struct stat st;

  return home(env, oraHome, &st, "UtilException") ? NULL : userName(env, res, st.st_uid);
}

FN(jstring, UtilNative, getCurrentUser)(JNIEnv *env, jclass c, jobject res)
{
  return userName(env, res, geteuid());
}

FN(jstring, UtilNative, getCurrentUserPrimaryGroup)(JNIEnv *env, jclass c, jobject res)
{
  return groupName(env, res, getegid());
}

FN(jstring, UtilNative, getPrimaryGroup)(JNIEnv *env, jclass c, jobject res, jstring name)
{
  struct passwd *pw = user(env, name);

  return pw == NULL ? NULL : groupName(env, res, pw->pw_gid);
}

FN(jboolean, UtilNative, isGroupMember)(JNIEnv *env, jclass c, jobject res, jstring userArg,
                                        jstring groupArg)
{
  struct passwd *pw = user(env, userArg);
  struct group *gr = pw == NULL ? NULL : group(env, groupArg);
  int n = 0, i;
  gid_t *gids;
  jboolean member = JNI_FALSE;

  if (gr == NULL)
    return JNI_FALSE;
  getgrouplist(pw->pw_name, pw->pw_gid, NULL, &n);
  gids = malloc(n * sizeof *gids);
  if (gids == NULL || getgrouplist(pw->pw_name, pw->pw_gid, gids, &n) < 0)
  {
    done(env, res, 0);
    free(gids);
    return JNI_FALSE;
  }
  for (i = 0; i < n; i++)
    member |= gids[i] == gr->gr_gid;
  free(gids);
  done(env, res, 1);
  return member;
}

FN(jboolean, UtilNative, isUserValid)(JNIEnv *env, jclass c, jobject res, jstring name)
{
  char *text = str(env, name);
  jboolean valid = getpwnam(text) != NULL;

  free(text);
  done(env, res, 1);
  return valid;
}

FN(jboolean, UtilNative, hasHAPrivilege)(JNIEnv *env, jclass c, jobject res)
{
  done(env, res, 1);
  return geteuid() == 0;
}

/* Switches the effective gid and uid to those of the home's owner. */
FN(void, UtilNative, becomeOracleUser)(JNIEnv *env, jclass c, jobject res, jstring oraHome,
                                       jstring sid)
{
  struct stat st;
  struct passwd *pw;

  if (home(env, oraHome, &st, "UtilException"))
    return;
  if ((pw = getpwuid(st.st_uid)) == NULL)
    userName(env, res, st.st_uid); /* throws UserNotFoundException */
  else if (setegid(pw->pw_gid) || seteuid(pw->pw_uid))
    fail(env, "InsufficientPrivilegeException", strerror(errno), pw->pw_name);
  else
    done(env, res, 1);
}

FN(void, UtilNative, becomeHAPrivilegedUser)(JNIEnv *env, jclass c, jobject res)
{
  if (seteuid(0) || setegid(0))
    fail(env, "InsufficientPrivilegeException", strerror(errno), "root");
  else
    done(env, res, 1);
}

/* UtilNative: settings, homes, host, daemons and logs. */
extern char **environ;

static FILE *s_alertLog = NULL;
static FILE *s_caLog = NULL;

/* The value of setting name, or NULL with cls thrown where it is not set. */
static const char *setting(JNIEnv *env, const char *name, const char *cls)
{
  const char *value = getenv(name);

  if (value == NULL)
    fail(env, cls, "Setting is not set", name);
  return value;
}

/* The number in setting name, or 0 with cls thrown where it is not set or no number. */
static jint numberSetting(JNIEnv *env, jobject res, const char *name, const char *cls)
{
  const char *value = setting(env, name, cls);
  char *end;
  long n;

  if (value == NULL)
    return 0;
  n = strtol(value, &end, 10);
  if (!*value || *end)
  {
    fail(env, cls, "Setting is no number", name);
    return 0;
  }
  done(env, res, 1);
  return n;
}

FN(jstring, UtilNative, getCRSHome)(JNIEnv *env, jclass c, jobject res)
{
  const char *crsHome = setting(env, "CRS_HOME", "NotFoundException");

  return crsHome == NULL ? NULL : answer(env, res, crsHome);
}

FN(jstring, UtilNative, getOrabaseHome)(JNIEnv *env, jclass c, jobject res, jstring oraHome)
{
  struct stat st;

  if (home(env, oraHome, &st, "NotFoundException"))
    return NULL;
  done(env, res, 1);
  return oraHome;
}

FN(jint, UtilNative, getMaxServices)(JNIEnv *env, jclass c, jobject res)
{
  return numberSetting(env, res, "HAS_MAX_SERVICES", "HASContextException");
}

FN(jint, UtilNative, getTargetHubSize)(JNIEnv *env, jclass c, jobject res)
{
  return numberSetting(env, res, "HAS_TARGET_HUB_SIZE", "UtilException");
}

FN(jstring, UtilNative, getLocalHostName)(JNIEnv *env, jclass c, jobject res)
{
  char name[256] = "";

  if (gethostname(name, sizeof name - 1))
  {
    done(env, res, 0);
    return NULL;
  }
  return answer(env, res, name);
}

/* A NULL-terminated list of copies of the strings in array, after first where it is not NULL. */
static char **strings(JNIEnv *env, jobjectArray array, char *first)
{
  jsize n = array == NULL ? 0 : (*env)->GetArrayLength(env, array), i;
  char **list = calloc(n + 2, sizeof *list), **p = list;

  if (first != NULL)
    *p++ = first;
  for (i = 0; i < n; i++)
    *p++ = str(env, (*env)->GetObjectArrayElement(env, array, i));
  return list;
}

static void freeStrings(char **list)
{
  char **p;

  for (p = list; *p != NULL; p++)
    free(*p);
  free(list);
}

/*
 * Starts exePath with the arguments input and the environment env (this process's where env is
 * null) as a daemon: fork, setsid, fork again, exec, with /dev/null as its standard files. A fork
 * or exec that fails comes back through a pipe, whose write end exec closes.
 */
FN(void, UtilNative, makeDaemon)(JNIEnv *env, jclass c, jobject res, jstring exePath,
                                 jobjectArray input, jobjectArray envArray)
{
  char **argv = strings(env, input, str(env, exePath));
  char **envp = envArray == NULL ? environ : strings(env, envArray, NULL);
  int fds[2] = {-1, -1}, devNull = open("/dev/null", O_RDWR | O_CLOEXEC), err = 0;
  pid_t pid = -1;

  if (devNull < 0 || pipe2(fds, O_CLOEXEC) || (pid = fork()) < 0)
    err = errno;
  else if (pid == 0)
  {
    setsid();
    if ((pid = fork()) > 0)
      _exit(0);
    if (pid == 0)
    {
      dup2(devNull, 0);
      dup2(devNull, 1);
      dup2(devNull, 2);
      execve(argv[0], argv, envp);
    }
    err = errno;
    _exit(write(fds[1], &err, sizeof err) != sizeof err);
  }
  else
  {
    close(fds[1]);
    fds[1] = -1;
    waitpid(pid, NULL, 0);
    if (read(fds[0], &err, sizeof err) != sizeof err)
      err = 0;
  }
  close(fds[0]);
  close(fds[1]);
  close(devNull);
  freeStrings(argv);
  if (envp != environ)
    freeStrings(envp);
  errno = err;
  done(env, res, err == 0);
}

/* Opens the file of setting name for appending unless *log is open; NULL with UtilException. */
static FILE *openLog(JNIEnv *env, FILE **log, const char *name)
{
  const char *path = setting(env, name, "UtilException");

  if (*log == NULL && path != NULL && (*log = fopen(path, "a")) == NULL)
    fail(env, "UtilException", strerror(errno), path);
  return path == NULL ? NULL : *log;
}

/* Appends "<time> <line>" to log; UtilException where log is not open or not written. */
static void logLine(JNIEnv *env, jobject res, FILE *log, const char *name, const char *line)
{
  char stamp[32];
  time_t now = time(NULL);

  strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime(&now));
  if (log == NULL)
    fail(env, "UtilException", "Log is not open", name);
  else if (fprintf(log, "%s %s\n", stamp, line) < 0 || fflush(log))
    fail(env, "UtilException", strerror(errno), name);
  else
    done(env, res, 1);
}

static void closeLog(JNIEnv *env, jobject res, FILE **log)
{
  if (*log != NULL)
    fclose(*log);
  *log = NULL;
  done(env, res, 1);
}

FN(void, UtilNative, writeToAlertLog)(JNIEnv *env, jclass c, jobject res, jint n, jstring arg)
{
  char *text = str(env, arg), line[4096];

  snprintf(line, sizeof line, "%d %s", n, text);
  free(text);
  if (openLog(env, &s_alertLog, "HAS_ALERT_LOG") != NULL)
    logLine(env, res, s_alertLog, "HAS_ALERT_LOG", line);
}

FN(void, UtilNative, terminateAlertLogContext)(JNIEnv *env, jclass c, jobject res)
{
  closeLog(env, res, &s_alertLog);
}

FN(void, UtilNative, initCALog)(JNIEnv *env, jclass c, jobject res)
{
  if (openLog(env, &s_caLog, "HAS_CA_LOG") != NULL)
    done(env, res, 1);
}

FN(void, UtilNative, writeToCALog)(JNIEnv *env, jclass c, jobject res, jstring node,
                                   jstring cluster, jstring product, jstring facility, jint id,
                                   jstring arg)
{
  jstring fields[] = {node, cluster, product, facility};
  char *text[4], *argText = str(env, arg), line[4096];
  int i;

  for (i = 0; i < 4; i++)
    text[i] = str(env, fields[i]);
  snprintf(line, sizeof line, "%s %s %s %s %d %s", text[0], text[1], text[2], text[3], id, argText);
  for (i = 0; i < 4; i++)
    free(text[i]);
  free(argText);
  logLine(env, res, s_caLog, "HAS_CA_LOG", line);
}

FN(void, UtilNative, termCALog)(JNIEnv *env, jclass c, jobject res)
{
  closeLog(env, res, &s_caLog);
}

/* VIPNative: the interface's name, or NULL with VIPException thrown where there is none. */
static char *iface(JNIEnv *env, jstring name)
{
  char *text = str(env, name);

  if (if_nametoindex(text))
    return text;
  fail(env, "VIPException", "No such interface", text);
  free(text);
  return NULL;
}

/* Runs ioctl request on interface name into ifr; 0 on success. */
static int ifioctl(JNIEnv *env, jobject res, jstring name, unsigned long request,
                   struct ifreq *ifr)
{
  char *text = iface(env, name);
  int sock, rc = -1;

  if (text == NULL)
    return -1;
  memset(ifr, 0, sizeof *ifr);
  strncpy(ifr->ifr_name, text, IFNAMSIZ - 1);
  free(text);
  if ((sock = socket(AF_INET, SOCK_DGRAM, 0)) >= 0)
    rc = ioctl(sock, request, ifr);
  done(env, res, rc == 0);
  if (sock >= 0)
    close(sock);
  return rc;
}

/* One "<interface> <subnet>" string for each IPv4 address. */
FN(jobjectArray, VIPNative, listNetInterfacesEx)(JNIEnv *env, jclass c, jobject res)
{
  struct ifaddrs *all, *ifa;
  jobjectArray list;
  int n = 0;

  if (getifaddrs(&all))
  {
    done(env, res, 0);
    return NULL;
  }
  for (ifa = all; ifa != NULL; ifa = ifa->ifa_next)
    n += ifa->ifa_addr && ifa->ifa_netmask && ifa->ifa_addr->sa_family == AF_INET;
  list = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (n = 0, ifa = all; ifa != NULL; ifa = ifa->ifa_next)
  {
    struct in_addr subnet;
    char line[IFNAMSIZ + INET_ADDRSTRLEN + 1];

    if (!ifa->ifa_addr || !ifa->ifa_netmask || ifa->ifa_addr->sa_family != AF_INET)
      continue;
    subnet.s_addr = ((struct sockaddr_in *) ifa->ifa_addr)->sin_addr.s_addr &
                    ((struct sockaddr_in *) ifa->ifa_netmask)->sin_addr.s_addr;
    snprintf(line, sizeof line, "%s %s", ifa->ifa_name, inet_ntoa(subnet));
    (*env)->SetObjectArrayElement(env, list, n++, (*env)->NewStringUTF(env, line));
  }
  freeifaddrs(all);
  done(env, res, 1);
  return list;
}

FN(jstring, VIPNative, getNetMask)(JNIEnv *env, jclass c, jobject res, jstring name)
{
  struct ifreq ifr;

  if (ifioctl(env, res, name, SIOCGIFNETMASK, &ifr))
    return NULL;
  return (*env)->NewStringUTF(env, inet_ntoa(((struct sockaddr_in *) &ifr.ifr_netmask)->sin_addr));
}

/* The interface's ARPHRD type. */
FN(jint, VIPNative, getHwType)(JNIEnv *env, jclass c, jobject res, jstring name)
{
  struct ifreq ifr;

  return ifioctl(env, res, name, SIOCGIFHWADDR, &ifr) ? 0 : ifr.ifr_hwaddr.sa_family;
}

FN(jboolean, VIPNative, isInfiniBandACLEnabled)(JNIEnv *env, jclass c, jobject res, jstring name)
{
  char *text = iface(env, name);

  if (text != NULL)
    done(env, res, 1);
  free(text);
  return JNI_FALSE;
}

FN(jboolean, VIPNative, isBridgeInterface)(JNIEnv *env, jclass c, jobject res, jstring name)
{
  char *text = iface(env, name), path[64 + IFNAMSIZ];

  if (text == NULL)
    return JNI_FALSE;
  snprintf(path, sizeof path, "/sys/class/net/%s/bridge", text);
  free(text);
  done(env, res, 1);
  return access(path, F_OK) == 0;
}
