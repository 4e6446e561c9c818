package com.dalmeria.inevent.helper;

public class CPFHelper {

    /**
     * Only '-' and '.' are stripped; any other non-digit stays and makes the CPF invalid.
     * Null input throws.
     */
    public static boolean isCpfValid(String cpf) {

        String nCPF = cpf.replaceAll("[-.]", "");
        int nCount, d1, d2;
        int digito1, digito2;
        String nDigVerific,nDigResult2;
        d1 = d2 = 0;
        digito1 = digito2 = 0;

        // Reads every character except the last two, which are the check digits. For an 11-digit
        // CPF the weights are 10..2 for d1 and 11..3 for d2.
        for (nCount = 1; nCount < nCPF.length() -1; nCount++) {

            try {

                // A non-digit character throws here and makes the CPF invalid.
                int digitoCPF = Integer.valueOf(nCPF.substring(nCount -1, nCount));
                //multiplique a ultima casa por 2 a seguinte por 3 a seguinte por 4 e assim por diante.
                d1 = d1 + ( 11 - nCount ) * digitoCPF;

                //para o segundo digito repita o procedimento incluindo o primeiro digito calculado no passo anterior.
                d2 = d2 + ( 12 - nCount ) * digitoCPF;

            } catch (NumberFormatException e) {
                return false;
            }
        };

        //Primeiro resto da divisão por 11.
        int resto = (d1 % 11);

        //Se o resultado for 0 ou 1 o digito é 0 caso contrário o digito é 11 menos o resultado anterior.
        if (resto < 2) digito1 = 0;
        else digito1 = 11 - resto;

        // The first computed check digit joins the second sum with weight 2.
        d2 += 2 * digito1;

        //Segundo resto da divisão por 11.
        resto = (d2 % 11);

        //Se o resultado for 0 ou 1 o digito é 0 caso contrário o digito é 11 menos o resultado anterior.
        if (resto < 2) digito2 = 0;
        else digito2 = 11 - resto;

        //Digito verificador do CPF que está sendo validado.
        nDigVerific = nCPF.substring(nCPF.length()-2, nCPF.length());

        //Concatenando o primeiro resto com o segundo.
        nDigResult2 = String.valueOf(digito1) + String.valueOf(digito2);

        //comparar o digito verificador do cpf com o primeiro resto + o segundo resto.
        return (nDigVerific.equals(nDigResult2));
    }

    /**
     * Only an input of exactly 11 characters is formatted, as "123.456.789-01". Null or any other
     * length comes back unchanged.
     */
    public static String buildCpf(String cpf) {
        if (cpf == null || cpf.length() != 11) return cpf;

        return cpf.substring(0,3) + "." +
                cpf.substring(3,6) + "." +
                cpf.substring(6,9) + "-" +
                cpf.substring(9);
    }

}
