; sum.asm: prints the memory size, then reads numbers, one a line, until 0,
; adds each in a subroutine to a word on the heap, and prints the sum.
        SYSCALL R30, R0, 13     ; SP := memory size
        SYSCALL R30, R0, 7      ; print it
        SYSCALL R0, R0, 17      ; new line
        ADDI R1, R0, 1024       ; the heap starts at 1024 ...
        ADDI R2, R0, 30
        LSHI R2, R2, 27         ; ... with R30 as stack pointer ...
        ORI R2, R2, 256         ; ... and 256 words
        SYSCALL R1, R2, 11
        ADDI R2, R0, 4
        SYSCALL R10, R2, 12     ; R10 := a zeroed word on the heap
loop:   SYSCALL R1, R0, 2       ; R1 := the next number
        BEQ R1, done
        BSR add
        BR loop
done:   LDW R1, R10, 0
        SYSCALL R1, R0, 7       ; print the sum
        SYSCALL R0, R0, 17
        SYSCALL R0, R0, 19      ; exit with code 0

; add: adds R1 to the word at R10
add:    PSH R31, R30, 4
        LDW R2, R10, 0
        ADD R2, R2, R1
        STW R2, R10, 0
        POP R31, R30, 4
        RET R31
