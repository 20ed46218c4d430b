; Stand-in viewer for the PRG output of DfliConv, a minimal Commodore Plus/4 program that shows
; the first colour frame of the data savePrg appends to it. It does no line-by-line frame
; switching (FLI, zoom4, chessboard). One source for all seven modes, the mode chosen by a define
;   xa -DHIRES -o hires.prg viewer.s   (HIRES, HIRESFLI, MC, MCFLI, MCIFLI, ZOOM4, CHESSBOARD)
; COLORS = where the appended colorRams start (attributes there, colours $400 above)
; BITMAP = the bitmap base, RASTER and RASTER+FF16 = the raster bytes for $FF15 and $FF16
; FILL = fill the bitmap with $F0, for modes whose data holds no bitmap

#ifdef HIRES
COLORS = $1800
BITMAP = $2000
MODE07 = $08
#endif
#ifdef MC
COLORS = $1800
BITMAP = $2000
MODE07 = $18
#define RASTER $4000
FF16 = 1
#endif
#ifdef ZOOM4
COLORS = $1800
BITMAP = $4000
MODE07 = $08
#define FILL
#endif
#ifdef HIRESFLI
COLORS = $2000
BITMAP = $4000
MODE07 = $08
#endif
#ifdef MCFLI
COLORS = $2000
BITMAP = $4000
MODE07 = $18
#define RASTER $6000
FF16 = 1
#endif
#ifdef MCIFLI
COLORS = $2000
BITMAP = $6000
MODE07 = $18
#define RASTER $a000
FF16 = 2
#endif
#ifdef CHESSBOARD
COLORS = $2000
BITMAP = $6000
MODE07 = $08
#define FILL
#endif

PTR = $d0			; zero page pointer for the fill

	* = $0fff
	.word $1001		; load address
	.word basend, 10	; BASIC line 10
	.byt $9e, "4109", 0	; SYS4109
basend	.word 0			; end of BASIC
	sei			; $100D = 4109
	sta $ff3f		; RAM in
	lda #$3b		; bitmap mode, display on, 25 rows
	sta $ff06
	lda $ff07
	and #$40		; keep PAL/NTSC
	ora #MODE07
	sta $ff07
	lda $ff12
	and #$c3		; bitmap from RAM
	ora #BITMAP >> 10
	sta $ff12
	lda #COLORS >> 8
	sta $ff14
#ifdef RASTER
	lda RASTER
	sta $ff15
	lda RASTER+FF16
	sta $ff16
#endif
#ifdef FILL
	lda #<BITMAP
	sta PTR
	lda #>BITMAP
	sta PTR+1
	lda #$f0		; left half of each cell = set bits
	ldx #31			; 31 whole pages ...
	ldy #0
page	sta (PTR),y
	iny
	bne page
	inc PTR+1
	dex
	bne page
	ldy #63			; ... and 64 bytes, 8000 in all
rest	sta (PTR),y
	dey
	bpl rest
#endif
	jmp *

	.dsb COLORS-*, 0	; the appended data starts at COLORS
