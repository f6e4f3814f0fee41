| test_be.s: the image that RunProgram in M5213EVB.java downloads.
| Built with: m68k-linux-gnu-as -mcpu=5213 -o test_be.o test_be.s
|             m68k-linux-gnu-ld -N -Ttext=0x20000000 -e _start -o test_be.elf test_be.o
	.text
	.globl	_start
_start:				| +0x000: entry
	bra.s	main
	.org	0x40
main:				| +0x040: software breakpoint
	moveq	#1,%d0
	move.l	%d0,variable:l
	bra.w	exit
	.org	0xe4
exit:				| +0x0e4: hardware breakpoint
	bra.s	exit
	.org	0x210
variable:			| +0x210: 0 until main sets it
	.long	0
