/*
 * Stand-in for librbc's Shared Objects: the store as a text file, locked with
 * flock so that two processes sharing one store lose none of each other's writes.
 */
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <unistd.h>

#include "store.h"

static const char *store_path(void)
{
    const char *path = getenv("RBC_SO");
    return path && *path ? path : "so.txt";
}

/* Reads the whole file of fd, NUL-terminated. */
static char *read_all(int fd)
{
    struct stat st;
    size_t size = fstat(fd, &st) == 0 ? (size_t) st.st_size : 0;
    char *data = malloc(size + 1);
    ssize_t n = pread(fd, data, size, 0);
    data[n > 0 ? n : 0] = '\0';
    return data;
}

/* The length of the name that starts line, up to its first blank. */
static size_t name_length(const char *line)
{
    return strcspn(line, " \t\n");
}

char *so_read(const char *name)
{
    size_t len = strlen(name), used = 0;
    char *result = calloc(1, 1);
    int fd = open(store_path(), O_RDONLY);
    if (fd < 0) {
        return result;
    }
    flock(fd, LOCK_SH);
    char *data = read_all(fd);
    flock(fd, LOCK_UN);
    close(fd);

    for (char *line = data; *line; ) {
        char *end = strchr(line, '\n');
        size_t line_len = end ? (size_t) (end - line) : strlen(line);
        size_t n = name_length(line);
        if (n >= len && strncmp(line, name, len) == 0 && (n == len || line[len] == '.')) {
            result = realloc(result, used + line_len + 2);
            memcpy(result + used, line, line_len);
            used += line_len;
            result[used++] = '\n';
            result[used] = '\0';
        }
        line += line_len + (end ? 1 : 0);
    }
    free(data);
    return result;
}

void so_write(const char *name, const char *value)
{
    size_t len = strlen(name);
    int fd = open(store_path(), O_RDWR | O_CREAT, 0644);
    if (fd < 0) {
        perror(store_path());
        return;
    }
    flock(fd, LOCK_EX);
    char *data = read_all(fd);
    size_t size = strlen(data);
    char *out = malloc(size + len + strlen(value) + 3);
    size_t used = 0;
    int found = 0;

    for (char *line = data; *line; ) {
        char *end = strchr(line, '\n');
        size_t line_len = end ? (size_t) (end - line) : strlen(line);
        if (!found && name_length(line) == len && strncmp(line, name, len) == 0) {
            used += sprintf(out + used, "%s %s\n", name, value);
            found = 1;
        } else {
            memcpy(out + used, line, line_len);
            used += line_len;
            out[used++] = '\n';
        }
        line += line_len + (end ? 1 : 0);
    }
    if (!found) {
        used += sprintf(out + used, "%s %s\n", name, value);
    }
    if (ftruncate(fd, 0) != 0 || pwrite(fd, out, used, 0) != (ssize_t) used) {
        perror(store_path());
    }
    flock(fd, LOCK_UN);
    close(fd);
    free(out);
    free(data);
}

char *so_exec(const char *command)
{
    char *copy = strdup(command), *save = NULL, *result = NULL;
    for (char *token = strtok_r(copy, " \t\r\n", &save); token; token = strtok_r(NULL, " \t\r\n", &save)) {
        if (strcmp(token, "-i") == 0) {
            strtok_r(NULL, " \t\r\n", &save);
        } else if (strcmp(token, "-r") == 0) {
            char *name = strtok_r(NULL, " \t\r\n", &save);
            result = name ? so_read(name) : NULL;
            break;
        } else if (strcmp(token, "-w") == 0) {
            char *name = strtok_r(NULL, " \t\r\n", &save);
            char *value = strtok_r(NULL, " \t\r\n", &save);
            if (name && value) {
                so_write(name, value);
                result = strdup("");
            }
            break;
        }
    }
    free(copy);
    if (!result) {
        result = malloc(strlen(command) + 20);
        sprintf(result, "unknown command: %s\n", command);
    }
    return result;
}
