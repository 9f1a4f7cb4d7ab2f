/*
 * Stand-in for librbc, the robot's own C base library, which cannot be had
 * here: its Shared Objects (SO) store, shared by librbc.so and rso.
 * The store is a text file, one "name value" a line, at $RBC_SO, else so.txt.
 */
#ifndef RBC_STORE_H
#define RBC_STORE_H

/* The lines of name and of every name under "name.", malloc'ed; "" when none. */
char *so_read(const char *name);

/* Stores value under name, adding the line when it is new. */
void so_write(const char *name, const char *value);

/* "-i N -r name" answers as so_read, "-i N -w name value" writes and answers "". */
char *so_exec(const char *command);

#endif
