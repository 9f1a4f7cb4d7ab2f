/*
 * Stand-in for the robot's rso server, which serves librbc's Shared Objects
 * over a socket: on 127.0.0.1, port 7247 or the first argument, it reads one
 * command from each connection, answers what SO's exec answers, and closes.
 * Same store as librbc's stand-in: $RBC_SO, else so.txt.
 */
#include <arpa/inet.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include "store.h"

int main(int argc, char **argv)
{
    int port = argc > 1 ? atoi(argv[1]) : 7247, on = 1;
    struct sockaddr_in address = { 0 };
    address.sin_family = AF_INET;
    address.sin_port = htons(port);
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);

    signal(SIGPIPE, SIG_IGN);
    int server = socket(AF_INET, SOCK_STREAM, 0);
    setsockopt(server, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
    if (bind(server, (struct sockaddr *) &address, sizeof address) != 0 || listen(server, 16) != 0) {
        perror("rso");
        return 1;
    }
    printf("rso: listening on 127.0.0.1:%d\n", port);
    fflush(stdout);

    char command[10000];
    for (;;) {
        int client = accept(server, NULL, NULL);
        if (client < 0) {
            continue;
        }
        ssize_t n = read(client, command, sizeof command - 1);
        if (n > 0) {
            command[n] = '\0';
            char *result = so_exec(command);
            if (write(client, result, strlen(result)) < 0) {
                perror("rso");
            }
            free(result);
        }
        close(client);
    }
}
